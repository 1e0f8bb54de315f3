/*
 * Robolectric tests of the home screen, run against the stub server from ServerTest. Each test
 * starts IndexTabActivity as the launcher does and calls waitFor until results posted by worker
 * threads appear in the list. The tests cover the first load of news and ads, tab switching,
 * refresh and load-more, late loads after a tab switch, badges, the row context menu, the options
 * menu, the error-marker check and the newer and older request modes. Helpers read rows through
 * the list's adapter and write cache files the way an earlier session left them.
 */
package com.selterio.info.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.view.FavoriteActivity;
import com.selterio.info.view.FeedbackActivity;
import com.selterio.info.view.InfoActivity;
import com.selterio.info.view.LoginActivity;
import com.selterio.info.view.MemberActivity;
import com.selterio.info.view.RegistActivity;
import com.selterio.info.view.SettingActivity;
import com.selterio.info.view.MoreInfoActivity;

import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexTabActivityTest extends ServerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void noUpdateCheck() {
		// commit writes synchronously, so the stored false is in place before any activity in the
		// test starts.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("setting_soft_update", false).commit();
	}

	/** Starts the home screen as the launcher does. */
	private static IndexTabActivity start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives the activity through create, start and resume, so its views exist when
		// this returns.
		return Robolectric.buildActivity(IndexTabActivity.class, launcher).setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.index_tab_listview);
	}

	/** The news item at list position p (position 0 is the ad header). */
	private static IndexListItemBean item(Activity a, int p) {
		return (IndexListItemBean) list(a).getAdapter().getItem(p);
	}

	/** News rows shown: the list less its ad header and load-more footer. */
	private static int rows(Activity a) {
		// Assumes exactly one header and one footer, so 12 adapter entries mean 10 news rows.
		return list(a).getAdapter().getCount() - 2;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A cache file as an earlier session left it: the given ids of one tab. */
	private void cache(String file, String... ids) throws Exception {
		IndexListBean b = new IndexListBean();
		b.setIndexListItems(new ArrayList<IndexListItemBean>());
		for (String id : ids) {
			IndexListItemBean i = new IndexListItemBean();
			i.setId(id);
			b.getIndexListItems().add(i);
		}
		b.setTotal(12);
		// Mode 0 is MODE_PRIVATE, which writes to the same app files the screen reads; the items
		// carry only ids, and the total is 12.
		try (ObjectOutputStream o = new ObjectOutputStream(ctx.openFileOutput(file, 0))) {
			o.writeObject(b);
		}
	}

	@Test
	public void opensNewsWithAdsSwitchesTabsAndStartsFromCache() throws Exception {
		IndexTabActivity a = start();
		waitFor(() -> rows(a) == 10 && ((LinearLayout) a.findViewById(R.id.viewpager_01_img_layout)).getChildCount() == 3);
		// The first tab's first page holds 10 rows starting at id 112, and the ad caption follows
		// the pager's current page.
		assertEquals("112", item(a, 1).getId());
		assertEquals("冬季进补有讲究", text(a.getWindow().getDecorView(), R.id.viewpager_01_img_text));
		((ViewPager) a.findViewById(R.id.viewpager_01_viewpager)).setCurrentItem(1);
		assertEquals("感冒灵颗粒 家中常备", text(a.getWindow().getDecorView(), R.id.viewpager_01_img_text));
		list(a).performItemClick(list(a).getChildAt(0), 0, 0);// the ad header row, outside its image
		assertNull(shadowOf(a).getNextStartedActivity());
		LinearLayout nav = (LinearLayout) a.findViewById(R.id.index_tab_navbar_layout);
		// Navbar child 1 is the second tab, and seeing its first item 212 shows that the tab
		// loaded its own list.
		nav.getChildAt(1).performClick();
		waitFor(() -> "212".equals(item(a, 1).getId()));
		assertEquals(10, rows(a));

		nav.getChildAt(3).performClick();
		waitFor(() -> rows(a) == 5);
		View row = list(a).getAdapter().getView(1, null, list(a));
		assertEquals("用药常识", text(row, R.id.listview_03_text1));
		// Child 3 shows 5 category rows, and clicking one starts MoreInfoActivity with the row's
		// index and title instead of a detail screen.
		list(a).performItemClick(row, 1, 1);
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals(MoreInfoActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(0, more.getIntExtra("currIndex", -1));
		assertEquals("用药常识", more.getStringExtra("navTitle"));

		// Once the first tab's news and the ads are saved, a new instance must show 10 rows and 3
		// ads at once, before any request could finish, which means from those files.
		waitFor(() -> a.loadFileData("HOMEDATA0") != null && a.loadFileData("HOMEADDATA") != null);
		IndexTabActivity again = start();
		assertEquals(10, rows(again));
		assertEquals("112", item(again, 1).getId());
		assertEquals(3, ((LinearLayout) again.findViewById(R.id.viewpager_01_img_layout)).getChildCount());
	}

	@Test
	public void refreshFindsNothingNewerAndLoadMoreAppendsUntilAllAreThere() throws Exception {
		IndexTabActivity a = start();
		waitFor(() -> rows(a) == 10);
		// The refresh button asks for items newer than 112; the server has none, so the test waits
		// for the "no new data" toast.
		a.findViewById(R.id.title_style_01_img2).performClick();
		waitFor(() -> "没有新的数据".equals(ShadowToast.getTextOfLatestToast()));

		ListAdapter ad = list(a).getAdapter();
		View footer = ad.getView(ad.getCount() - 1, null, list(a));
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Load-more brings in the last 2 items, reaching the total of 12 with the oldest, 101, at
		// position 12, after which the footer hides.
		footer.performClick();
		waitFor(() -> rows(a) == 12);
		assertEquals("101", item(a, 12).getId());
		waitFor(() -> footer.getVisibility() == View.GONE);
	}

	@Test
	public void loadsThatEndAfterATabSwitchStayInTheirTab() throws Exception {
		IndexTabActivity a = start();
		waitFor(() -> rows(a) == 10);
		LinearLayout nav = (LinearLayout) a.findViewById(R.id.index_tab_navbar_layout);
		ListAdapter ad = list(a).getAdapter();
		View footer = ad.getView(ad.getCount() - 1, null, list(a));
		// A load-more started in the first tab ends after the switch to the category tab; its
		// result must not land there, so that tab stays at 5 rows.
		footer.performClick();
		nav.getChildAt(3).performClick();
		waitFor(() -> footer.findViewById(R.id.loadmore_view_01_loadMoreLoading).getVisibility() == View.GONE);
		assertEquals(5, rows(a));
		nav.getChildAt(1).performClick();
		nav.getChildAt(3).performClick();
		// Further switches, and the saving of tab 1's data, still leave the category tab at 5 rows
		// and return tab 1 to its own item 212.
		waitFor(() -> a.loadFileData("HOMEDATA1") != null);
		assertEquals(5, rows(a));
		assertEquals("用药常识", text(list(a).getAdapter().getView(1, null, list(a)), R.id.listview_03_text1));
		nav.getChildAt(1).performClick();
		waitFor(() -> "212".equals(item(a, 1).getId()));
	}

	@Test
	public void badgesShowTheCountOfNewerItems() throws Exception {
		// Tab 1's cache holds only 209, so the server's three newer items give a badge of 3. The
		// badge stays hidden until that count arrives, and tab 2's badge stays hidden throughout.
		cache("HOMEDATA1", "209");
		IndexTabActivity a = start();
		TextView badge = (TextView) a.findViewById(R.id.index_tab_nav_ts2);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.index_tab_nav_ts3).getVisibility());
	}

	@Test
	public void contextMenuSavesFavoriteOpensDetailAndAdOpensItsUrl() throws Exception {
		IndexTabActivity a = start();
		waitFor(() -> rows(a) == 10 && ((LinearLayout) a.findViewById(R.id.viewpager_01_img_layout)).getChildCount() == 3);
		View row = list(a).getChildAt(1);
		// Adds the same row twice: the first add shows a confirmation, and the second a notice
		// that the row is already a favorite.
		for (String toast : new String[] { "已添加到收藏夹", "收藏夹已存在" }) {
			assertTrue(row.showContextMenu());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		}
		row.showContextMenu();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("112", ((IndexListItemBean) info.getSerializableExtra("currItem")).getId());
		assertEquals("资讯", info.getStringExtra("navTitle"));

		// Ad images carry their image URL as their tag; clicking one opens the ad's link with
		// ACTION_VIEW.
		a.getWindow().getDecorView().findViewWithTag("http://www.news-portal.example/upload/ad/2.jpg").performClick();
		Intent ad = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://wap.shop.example/wap/wap!merchandise.html2?id=1", ad.getDataString());
	}

	@Test
	public void menuOpensTheScreensNothingElseStarts() throws Exception {
		IndexTabActivity a = start();
		// The array index is the options-menu position. null marks item 4, which shows the
		// new-version dialog instead of a screen, and item 7 asks the user to confirm exit.
		Class<?>[] screens = { SearchTabActivity.class, FavoriteActivity.class, LoginActivity.class,
				RegistActivity.class, null, FeedbackActivity.class, SettingActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) {
				assertTrue(shadowOf(a).clickMenuItem(i));
				Intent opened = shadowOf(a).getNextStartedActivity();
				if (screens[i] == LoginActivity.class) {// the member center sends a logged-out user to login
					// The opened member screen is built, so that the login screen it starts can be
					// taken from the application.
					Robolectric.buildActivity(MemberActivity.class, opened).setup();
					opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				}
				assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			}
		}
		shadowOf(a).clickMenuItem(4);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "检测到新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		shadowOf(a).clickMenuItem(7);
		assertEquals("确定要退出吗?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void isConnectionRejectsErrorMarkers() {
		IndexTabActivity a = start();
		// The second argument decides whether a toast is shown: with false, ERROR_IO is still
		// rejected, but the last toast stays unchanged.
		assertFalse(a.isConnection(null, true));
		assertFalse(a.isConnection("<p>ERROR_CODE_404</p>", true));
		assertEquals("连接发生错误，<p>ERROR_CODE_404</p>", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isConnection("ERROR_CONN_TIMEOUT", true));
		assertEquals("连接超时!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isConnection("ERROR_ENCODING", true));
		assertEquals("不支持编码，发生异常!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isConnection("ERROR_IO", false));
		assertEquals("不支持编码，发生异常!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isConnection("ERROR_IO later", true));
	}

	@Test
	public void webRequestAsksNewerOrOlderThanTheTabsItems() throws Exception {
		cache("HOMEDATA2", "308", "306");
		IndexTabActivity a = start();
		// Tab 2 is cached as 308 then 306. Mode 1 asks for items newer than the first id (309 but
		// not 308), mode 2 for items older than the last (305 but not 306 or 309), and mode 0 for
		// the newest page. For tab 1, which has no cache, mode 2 still yields 212.
		String newer = a.getTextDataFormWeb(2, 1);
		assertTrue(newer.contains("id=\"309\"") && !newer.contains("id=\"308\""));
		String older = a.getTextDataFormWeb(2, 2);
		assertTrue(older.contains("id=\"305\"") && !older.contains("id=\"306\"") && !older.contains("id=\"309\""));
		assertTrue(a.getTextDataFormWeb(2, 0).contains("id=\"312\""));
		assertTrue(a.getTextDataFormWeb(1, 2).contains("id=\"212\""));
	}
}
