/*
 * Tests article search with paging. The first page holds 10 matches and one footer tap loads the
 * remaining 4. A further tap reports that nothing is left. Every loaded item must hold the keyword
 * in its title or description.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.IndexListItemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest extends ServerTest {

	@Test
	public void listsMatchingArticlesAndLoadsMore() throws Exception {
		SearchResultActivity a = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent().putExtra("keyword", "养生 ")).setup().get(); // a keyboard's trailing space
		ListView list = a.findViewById(R.id.search_result_list);
		// The list's adapter wraps the article adapter; the wrapped count leaves the footer out.
		HeaderViewListAdapter ad = (HeaderViewListAdapter) list.getAdapter();
		waitFor(() -> ad.getWrappedAdapter().getCount() > 0);
		// 10 is one full page.
		assertEquals("已加载10条数据", ShadowToast.getTextOfLatestToast());
		TextView title = ad.getView(0, null, list).findViewById(R.id.listview_01_text1);
		assertEquals("泡脚也是养生", title.getText().toString()); // newest match first

		// The last position of the wrapping adapter is the load-more footer.
		ad.getView(ad.getCount() - 1, null, list).performClick(); // load more
		waitFor(() -> ad.getWrappedAdapter().getCount() > 10);
		assertEquals("已加载4条数据", ShadowToast.getTextOfLatestToast());
		// 14 matches in all: 10 on the first page, 4 on the second.
		assertEquals(14, ad.getWrappedAdapter().getCount());
		for (int i = 0; i < 14; i++) {
			IndexListItemBean b = (IndexListItemBean) ad.getItem(i);
			assertTrue(b.getTitle().contains("养生") || b.getDesc().contains("养生"));
		}
		// Clearing the last toast lets the wait below tell the new toast apart from the earlier
		// one.
		ShadowToast.reset();
		ad.getView(ad.getCount() - 1, null, list).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有新的数据", ShadowToast.getTextOfLatestToast());
		// Nothing was added by the empty load.
		assertEquals(14, ad.getWrappedAdapter().getCount());
	}
}
