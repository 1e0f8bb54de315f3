/*
 * Exercises the article list of one 更多 category. The list has a header row at position 0 and a
 * load-more footer after the articles. The tests open the category and pull down for newer items.
 * They then load an older page through the footer and check that a recycled row drops a stale
 * picture. The static helpers openMore, idle and title are shared by both tests.
 */
package com.selterio.info.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.custom.MyListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreInfoActivityTest extends ServerTest {

	/** Opens the first 更多 category as the home tab's row click does, and waits for its first page. */
	static MoreInfoActivity openMore() throws Exception {
		// currIndex 0 selects the first category; navTitle is what the title bar must show.
		Intent intent = new Intent().putExtra("currIndex", 0).putExtra("navTitle", "用药常识");
		MoreInfoActivity a = Robolectric.buildActivity(MoreInfoActivity.class, intent).setup().get();
		ListView list = (ListView) a.findViewById(R.id.more_info_myListView);
		// Advances the main looper's clock so that delayed posts from setup run before the row
		// count is polled.
		idle(300);
		waitFor(() -> list.getAdapter().getCount() == 12); // header + 10 items + footer
		return a;
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs every task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String title(ListView list, int position) {
		// Binds a fresh row (no view to reuse) for the position; position 0 is the header, so
		// articles start at 1.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listview_01_text1))
				.getText().toString();
	}

	@Test
	public void listsCategoryPullsDownForNewerAndLoadsMore() throws Exception {
		MoreInfoActivity a = openMore();
		MyListView list = (MyListView) a.findViewById(R.id.more_info_myListView);
		assertEquals("用药常识", ((TextView) a.findViewById(R.id.title_style_01_text)).getText().toString());
		assertEquals("胶囊能不能掰开吃", title(list, 1));
		// 10 is one full server page of articles.
		assertEquals("已加载10条数据", ShadowToast.getTextOfLatestToast());

		// All three events share one timestamp; a drag from y 10 to y 400 that starts at the top
		// of the list is read as a pull-down.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		idle(300);
		// The first page already holds the category's newest article, so the refresh finds nothing
		// newer.
		waitFor(() -> "没有新的数据".equals(ShadowToast.getTextOfLatestToast()));

		// Position 11 is the footer: header 0 plus articles 1 to 10.
		list.getAdapter().getView(11, null, list).performClick();
		// 14 is header, 12 articles and footer, so the older page brought only 2 articles.
		waitFor(() -> list.getAdapter().getCount() == 14);
		// The older articles are appended where the footer stood, oldest last.
		assertEquals("过敏性鼻炎用药须知", title(list, 11));
		assertEquals("服药时间有讲究", title(list, 12));
	}

	@Test
	public void recycledRowOfArticleWithoutPictureShowsPlaceholder() throws Exception {
		ListView list = (ListView) openMore().findViewById(R.id.more_info_myListView);
		View row = list.getAdapter().getView(9, null, list); // 维生素C该怎么补, with a picture
		ImageView img = row.findViewById(R.id.listview_01_img1);
		// Re-binding into the same row on each poll checks that the adapter reuses the view it is
		// given, and the wait ends once the loaded picture has replaced the placeholder.
		waitFor(() -> list.getAdapter().getView(9, row, list) == row
				&& shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.default_01);
		list.getAdapter().getView(1, row, list); // 胶囊能不能掰开吃, no picture
		// Without a reset, the picture of position 9 would stay in the reused row.
		assertEquals(R.drawable.default_01, shadowOf(img.getDrawable()).getCreatedFromResId());
	}
}
