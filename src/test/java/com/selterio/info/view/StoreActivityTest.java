/*
 * Tests the store screen, which is filled from the server's store record. It checks the comments
 * and products tabs, each paged 5 at a time by a load-more footer, and the call button. It also
 * checks the route map and the error report screen. open, show, next and loadAll are shared
 * helpers. The first test reaches the screen through a store row of product 1, so it depends on
 * ProductActivityTest.open.
 */
package com.selterio.info.view;

import static com.selterio.info.view.ProductActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.CommentBean;
import com.selterio.info.bean.StoreLocaBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest extends ServerTest {

	/** Opens the store screen with the intent given and waits for the server's record. */
	static StoreActivity open(Intent intent) throws Exception {
		StoreActivity a = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
		// The address is filled only once the server's record arrives, so it marks the end of
		// loading.
		waitFor(() -> !show(a, R.id.activity_store_address).isEmpty());
		return a;
	}

	static String show(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent next(Activity a, Class<?> screen) {
		// Takes the intent the activity started, which is recorded and not launched, and checks
		// its target screen.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void storeRowOpensStoreWithServerRecordCommentsProductsAndCall() throws Exception {
		ProductActivity product = ProductActivityTest.open("1");
		((ViewGroup) product.findViewById(R.id.activity_product_storeinfo_layout)).getChildAt(0).performClick();
		Intent intent = next(product, StoreActivity.class);
		assertEquals("1", ((StoreLocaBean) intent.getSerializableExtra("currItem")).getId());

		StoreActivity a = open(intent);
		assertEquals("康宁大药房（体育西店）", show(a, R.id.activity_store_name));
		// Address, phone and distance are joined with spaces to compare them in one assertion.
		assertEquals("广州市天河区体育西路100号 020-8888-0001 350米", show(a, R.id.activity_store_address) + " "
				+ show(a, R.id.activity_store_phone) + " " + show(a, R.id.activity_store_locat));
		assertTrue(show(a, R.id.activity_store_content).contains("营业时间：全天24小时。"));
		a.findViewById(R.id.activity_store_call).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI drops the dashes of the shown phone number.
		assertEquals("tel:02088880001", dial.getDataString());

		ViewGroup nav = (ViewGroup) a.findViewById(R.id.activity_store_title_nav);
		ListView comments = (ListView) a.findViewById(R.id.product_comment_list);
		nav.getChildAt(1).performClick();
		// rows count when the ListView lays them out as its children, not only when its adapter holds them
		waitFor(() -> text(comments).contains("价格比别家便宜一点。"));
		// 7 comments come in pages of 5, so two pages are needed before the empty answer.
		loadAll(comments);
		StringBuilder seen = new StringBuilder();
		// The last position is the footer, so it is skipped.
		for (int i = 0; i < comments.getAdapter().getCount() - 1; i++)
			seen.append(((CommentBean) comments.getAdapter().getItem(i)).getRemark()).append(' ');
		// Newest comment first, in the order the server sorts them.
		assertEquals("价格比别家便宜一点。 排队的人有点多。 免费测血压，服务好。 药品种类齐全。 可以刷医保卡。 "
				+ "半夜也能买到药，很方便。 店员很专业，推荐了合适的药。 ", seen.toString());
		nav.getChildAt(2).performClick();
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.activity_store_pagerview);
		// The products page is the first child of the pager.
		ListView products = (ListView) pager.getChildAt(0);
		waitFor(() -> text(products).contains("氯雷他定片"));
		loadAll(products);
		// 6 products take two pages, 5 and 1, plus the footer.
		assertEquals(7, products.getAdapter().getCount()); // the store's 6 products and the footer
	}

	/** Taps the list's footer (load more) until the screen says there is nothing more. */
	static void loadAll(ListView list) throws Exception {
		// At most 5 taps, so a footer that never reports the end fails the assertion instead of
		// looping forever.
		for (int n = 0; n < 5 && !"没有新的数据".equals(ShadowToast.getTextOfLatestToast()); n++) {
			// Each round starts with no toast, so the wait sees only the toast of this tap.
			ShadowToast.reset();
			list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		assertEquals("没有新的数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapAndErrorReport() throws Exception {
		// Only the id is set; everything the screen uses comes from the server record for store 3.
		StoreLocaBean blank = new StoreLocaBean();
		blank.setId("3");
		StoreActivity a = open(new Intent().putExtra("currItem", blank));
		a.findViewById(R.id.activity_store_gostore).performClick();
		assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
		// For store 3 the route tap shows 参数错误 and opens no map.
		assertNull(shadowOf(a).getNextStartedActivity());

		StoreLocaBean store = new StoreLocaBean();
		store.setId("2");
		a = open(new Intent().putExtra("currItem", store));
		a.findViewById(R.id.activity_store_gostore).performClick();
		Activity map = Robolectric.buildActivity(BaiduMapActivity.class, next(a, BaiduMapActivity.class)).setup().get();
		assertEquals("仁济药店", show(map, R.id.title_style_01_text));
		// The map view's text lists area, address, longitude and latitude on separate lines.
		assertEquals("地区：越秀区\n地址：广州市越秀区中山五路200号\n经度：113.2708\n纬度：23.1291", show(map, R.id.bmapsView));

		a.findViewById(R.id.activity_store_storeerror).performClick();
		Activity report = Robolectric.buildActivity(StoreErrorActivity.class, next(a, StoreErrorActivity.class)).setup().get();
		// The report screen starts with the store's current address and its coordinates as
		// longitude,latitude.
		assertEquals("广州市越秀区中山五路200号 113.2708,23.1291", show(report, R.id.store_error_address) + " "
				+ show(report, R.id.store_error_latlog));
		report.findViewById(R.id.store_error_submit).performClick();
		// Submitting without a corrected address and coordinates is refused before anything is
		// sent.
		assertEquals("请填写正确的地址和经纬度", ShadowToast.getTextOfLatestToast());
		((EditText) report.findViewById(R.id.store_error_right_address)).setText("广州市越秀区中山五路202号");
		((EditText) report.findViewById(R.id.store_error_right_log)).setText("113.2710");
		((EditText) report.findViewById(R.id.store_error_right_lat)).setText("23.1293");
		report.findViewById(R.id.store_error_submit).performClick();
		// The report screen closes once the server accepts the correction.
		waitFor(report::isFinishing);
		assertEquals("提交成功,谢谢您的支持", ShadowToast.getTextOfLatestToast());
	}
}
