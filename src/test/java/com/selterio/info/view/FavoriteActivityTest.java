package com.selterio.info.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.main.IndexTabActivity;
import com.selterio.info.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest extends ServerTest {

	/** Long-presses a row and picks a context menu item by its index. */
	static void contextMenu(ListView list, int position, int index) {
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	@Test
	public void listsWhatHomeAndMoreSavedAndDeletesAfterConfirm() throws Exception {
		// the home list's 收藏 (its activity is not created: the home layouts are not needed for it)
		IndexListItemBean home = new IndexListItemBean();
		home.setId("101");
		home.setTitle("冬季养生重在防寒保暖");
		home.setDesc("入冬后气温骤降。");
		Robolectric.buildActivity(IndexTabActivity.class).get().saveFavoriteData(home);
		// the more list's 收藏, from its context menu
		ListView more = (ListView) MoreInfoActivityTest.openMore().findViewById(R.id.more_info_myListView);
		MoreInfoActivityTest.idle(100);
		contextMenu(more, 1, 0);
		waitFor(() -> "已添加到收藏夹".equals(ShadowToast.getTextOfLatestToast()));

		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.favorite_listview);
		MoreInfoActivityTest.idle(300);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listview_04_text1);
		assertEquals("胶囊能不能掰开吃", first.getText().toString());

		contextMenu(list, 0, 1); // 分享
		Intent share = shadowOf(fav).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("胶囊能不能掰开吃", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("多数胶囊应整粒吞服，不要掰开。") && text.contains("id=412"));

		contextMenu(list, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idle();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's message starts the worker
		long end = System.currentTimeMillis() + 10000;
		IndexListBean now; // null while the worker rewrites the file
		while (((now = saved()) == null || now.getIndexListItems().size() == 2) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(200); // the worker has posted its result; the main looper has not run it
		assertEquals(2, list.getAdapter().getCount()); // the list changes only on the main thread
		waitFor(() -> "已从收藏夹中移除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, saved().getIndexListItems().size());
		assertEquals("101", saved().getIndexListItems().get(0).getId());
	}

	static IndexListBean saved() {
		return (IndexListBean) FileUtils.loadObjectInFile("21yod/info/favorite/HOMEDATA100");
	}
}
