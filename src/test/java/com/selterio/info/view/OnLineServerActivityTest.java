/*
 * Tests the customer-service chat screen, a WebView page that talks to the activity through a
 * JavaScript interface named yodjs. The first test opens it from a product and plays the page's
 * side by calling the bridge methods directly. It then checks how the typed text is escaped into a
 * javascript: URL. The second test checks that only the chat host loads inside the WebView. The
 * call helper invokes a bridge method by name through reflection.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OnLineServerActivityTest extends ServerTest {

	@Test
	public void chatWithTheProductThroughTheBridge() throws Exception {
		// Product 3 must be open because the chat URL carries that product's page, percent-encoded
		// with its id and a client marker.
		ProductActivity product = ProductActivityTest.open("3");
		product.findViewById(R.id.call_us_kefu).performClick();
		// Robolectric records the started intent instead of launching it, and the chat screen is
		// then built from it by hand.
		Intent kefu = shadowOf(product).getNextStartedActivity();
		OnLineServerActivity a = Robolectric.buildActivity(OnLineServerActivity.class, kefu).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.online_server_wv);
		ShadowWebView page = shadowOf(wv);
		assertEquals("http://yd.portal.example:8888/?c=client&m=start&st=simple&url="
				+ "http%3A%2F%2Fwww.shop.example%2Fmerchandise.html2%3Fid%3D3%26f_t_c%3Dandroid", page.getLastLoadedUrl());

		View send = a.findViewById(R.id.online_server_submit);
		// Sending stays off until the page reports it is fully loaded.
		assertFalse(send.isEnabled());
		// The chat page's side: it reports the title and a greeting through yodjs, then finishes loading.
		Object yodjs = page.getJavascriptInterface("yodjs");
		call(yodjs, "androidReturnTitle", "正在和客服小王对话");
		call(yodjs, "androidAppendContent", "<b>您好</b>，请问有什么可以帮您？");
		// The bridge methods run off the main thread in a real WebView, so their view updates are
		// posted and only appear after the looper runs.
		ShadowLooper.idleMainLooper();
		// Progress 100 counts as loaded and enables sending.
		page.getWebChromeClient().onProgressChanged(wv, 100);
		assertTrue(send.isEnabled());
		assertEquals("正在和客服小王对话", ((TextView) a.findViewById(R.id.title_style_01_text)).getText().toString());
		// The greeting's HTML tags are dropped, so the bold markup leaves plain text.
		assertTrue(((TextView) a.findViewById(R.id.online_server_content)).getText().toString().startsWith("您好，"));

		((EditText) a.findViewById(R.id.online_server_edit)).setText("孕妇能吃吗? 'A'\\");
		send.performClick();
		// The text is wrapped in single quotes, so each quote becomes \' and the trailing
		// backslash becomes \\: the input 'A'\ turns into \'A\'\\ and the literal stays closed.
		assertEquals("javascript:yodjs_sub('孕妇能吃吗? \\'A\\'\\\\')", page.getLastLoadedUrl());
	}

	@Test
	public void onlyTheChatHostStaysWithTheBridge() {
		// No extras are needed here: only the WebViewClient's routing is under test.
		OnLineServerActivity a = Robolectric.buildActivity(OnLineServerActivity.class).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.online_server_wv);
		ShadowWebView page = shadowOf(wv);
		String chat = "http://yd.portal.example:8888/?c=client&m=chat";
		page.getWebViewClient().shouldOverrideUrlLoading(wv, chat);
		assertEquals(chat, page.getLastLoadedUrl());
		// a link on the chat page to another site opens in the browser, where it cannot call yodjs
		page.getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.portal.example/news.html");
		// The other site's link is not loaded, so the last URL is still the chat page.
		assertEquals(chat, page.getLastLoadedUrl());
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.portal.example/news.html", browser.getDataString());
	}

	static void call(Object bridge, String name, String arg) throws Exception {
		Method m = bridge.getClass().getMethod(name, String.class);
		// The method is public, but its declaring class may not be, and setAccessible lets invoke
		// go through either way.
		m.setAccessible(true);
		m.invoke(bridge, arg);
	}
}
