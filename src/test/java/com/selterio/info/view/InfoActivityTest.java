/*
 * Opens articles in InfoActivity in two ways. From the more list, clicking the row with id 404
 * starts InfoActivity with currIndex 4. The screen shows the title at once and the content after
 * loading, plus a bottom bar naming the linked product that opens ProductActivity with product id
 * 4. It saves the item in the HOMEDATA4 cache as read with that product id, and it can add the
 * article to favourites. An intent built the way a notification builds one, with currIndex 101 and
 * an item already marked read, must still show the content even though no cached list holds that
 * item.
 */
package com.selterio.info.view;

import static com.selterio.info.view.MoreInfoActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.bean.ProductBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest extends ServerTest {

	@Test
	public void showsListedArticleWithProductMarksReadAndSaves() throws Exception {
		MoreInfoActivity more = MoreInfoActivityTest.openMore();
		ListView list = (ListView) more.findViewById(R.id.more_info_myListView);
		int pos = 1;
		// Starts at position 1 and walks forward until it reaches the row whose item id is 404.
		while (!"404".equals(((IndexListItemBean) list.getAdapter().getItem(pos)).getId())) {
			pos++;
		}
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Intent intent = shadowOf(more).getNextStartedActivity();
		// The list passes 4 as currIndex, the same number that appears in the HOMEDATA4 cache name
		// checked below.
		assertEquals(4, intent.getIntExtra("currIndex", 0));

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		TextView content = (TextView) info.findViewById(R.id.info_content);
		assertEquals("维生素C该怎么补", ((TextView) info.findViewById(R.id.info_title)).getText().toString());
		idle(200);
		waitFor(() -> content.getText().toString().trim().equals("多吃新鲜蔬果，必要时适量补充维生素C。"));
		// The bottom layout is visible because this article has a linked product, named in
		// info_name.
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_bottomlayout).getVisibility());
		assertEquals("维生素C泡腾片", ((TextView) info.findViewById(R.id.info_name)).getText().toString());

		((View) info.findViewById(R.id.info_img2).getParent()).performClick();
		Intent product = shadowOf(info).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("4", ((ProductBean) product.getSerializableExtra("currItem")).getId());

		// Polls the cached list until item 404 is stored as read and carries product id 4.
		waitFor(() -> {
			IndexListBean cached = (IndexListBean) info.loadFileData("HOMEDATA4");
			return cached != null && cached.getIndexListItems().stream()
					.anyMatch(i -> i.getId().equals("404") && i.isRead() && "4".equals(i.getProductId()));
		});

		// The first radio button adds the article to favourites, which is confirmed by a toast.
		info.findViewById(R.id.info_radio_btn1).performClick();
		waitFor(() -> "已添加到收藏夹".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void showsReadArticleThatHasNoCachedCopy() throws Exception {
		IndexListItemBean item = new IndexListItemBean();
		item.setId("404");
		item.setTitle("维生素C该怎么补");
		item.setDesc("多吃新鲜蔬果");
		item.setContent("多吃新鲜蔬果，必要时适量补充维生素C。");
		item.setName("");
		item.setRead(true);
		Intent intent = new Intent().putExtra("currIndex", 101).putExtra("currItem", item); // from a notification
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		TextView content = (TextView) info.findViewById(R.id.info_content);
		waitFor(() -> content.getText().toString().trim().equals("多吃新鲜蔬果，必要时适量补充维生素C。"));
	}
}
