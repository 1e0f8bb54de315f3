/*
 * Tests the product detail screen, which is filled from the server's product record. That record
 * covers the company, store rows with prices, pictures and related products. The tests also cover
 * the comment and consult tabs with their paging, a recycled consult row, and a late reply. open
 * builds the screen the way the product lists start it. The recursive text helper flattens a view
 * tree into one string for contains checks.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.ProductBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest extends ServerTest {

	/** Opens the product detail as the product lists do and waits for the server's record. */
	static ProductActivity open(String id) throws Exception {
		// Only the id and image are set, as a list row carries them; everything else must come
		// from the server.
		ProductBean item = new ProductBean();
		item.setId(id);
		item.setImg("http://www.shop.example/upload/product/" + id + ".jpg");
		ProductActivity a = Robolectric.buildActivity(ProductActivity.class,
				new Intent().putExtra("currItem", item)).setup().get();
		ViewGroup stores = (ViewGroup) a.findViewById(R.id.activity_product_storeinfo_layout);
		// Store rows are added only after the server's record has been parsed, so they mark the
		// end of loading.
		waitFor(() -> stores.getChildCount() > 0);
		return a;
	}

	/** All texts a view shows, rows separated by newlines. */
	static String text(View v) {
		// A TextView is a leaf: its own text is returned and its children, if any, are ignored.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i))).append(v instanceof ListView ? "\n" : " ");
		return sb.toString();
	}

	@Test
	public void showsProductStoresPicturesAndRelated() throws Exception {
		ProductActivity a = open("1");
		assertEquals("示例制药有限公司", ((TextView) a.findViewById(R.id.activity_product_company)).getText().toString());
		String stores = text(a.findViewById(R.id.activity_product_storeinfo_layout));
		// The first store's long name is shown shortened, ending in （...
		assertTrue(stores, stores.contains("康宁大药房（...") && stores.contains("￥12.5") && stores.contains("推荐"));
		assertTrue(stores, stores.contains("百姓平价药房") && stores.contains("未知"));
		// Two pictures, one view each, from the product's picture list.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.activity_product_pic_layout)).getChildCount());
		ViewGroup related = (ViewGroup) a.findViewById(R.id.activity_product_related_layout);
		// Nested layouts add extra spaces, so they are trimmed and collapsed before two names are
		// compared.
		assertEquals("枣仁安神胶囊 维生素C泡腾片", text(related).trim().replaceAll(" +", " "));

		TextView control = (TextView) a.findViewById(R.id.activity_product_content_control);
		control.performClick();
		// Expanding the content turns the control's label into 收起.
		assertEquals("收起", control.getText().toString());

		a.findViewById(R.id.activity_product_share).performClick();
		// Sharing starts a chooser; the share intent itself travels in its EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("merchandise.html2?id=1 "));
		a.findViewById(R.id.call_us_phone).performClick();
		assertEquals("tel:4000000000", shadowOf(a).getNextStartedActivity().getDataString());

		// The second related product is id 4; it opens a new detail screen and this one finishes.
		related.getChildAt(1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4", ((ProductBean) next.getSerializableExtra("currItem")).getId());
		assertTrue(a.isFinishing());
	}

	@Test
	public void commentsAndConsultLoadAndLoadMore() throws Exception {
		ProductActivity a = open("1");
		ViewGroup nav = (ViewGroup) a.findViewById(R.id.activity_product_navbar_layout);
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.activity_product_pagerview);

		// The pager puts each page it creates first: the comments page before the consult page exists.
		ListView comments = (ListView) pager.findViewById(R.id.product_comment_list);
		// Child 1 of the nav bar is the comments tab.
		nav.getChildAt(1).performClick();
		// rows count when the ListView lays them out as its children, not only when its adapter holds them
		waitFor(() -> text(comments).contains("第二次购买了。"));
		// With 5 comments a page, position 5 is the footer.
		comments.getAdapter().getView(5, null, comments).performClick();
		// 8 is the first 5, the 2 older ones and the footer.
		waitFor(() -> comments.getAdapter().getCount() == 8);
		assertEquals("已加载2条数据", ShadowToast.getTextOfLatestToast());
		// The new rows are only children of the list, and so only visible to text(), after the
		// list scrolls to them.
		comments.setSelection(7); // scrolled down to the new rows
		waitFor(() -> text(comments).contains("家里常备"));

		nav.getChildAt(2).performClick();
		// Looked up again because the consult page, created later, now comes first and holds the
		// first list with this id.
		ListView messages = (ListView) pager.findViewById(R.id.product_comment_list);
		waitFor(() -> text(messages).contains("咨询：有没有无糖型的？"));
		assertTrue(text(messages).contains("回复：有，可以"));
	}

	@Test
	public void recycledConsultRowShowsNoOtherReply() throws Exception {
		ProductActivity a = open("1");
		((ViewGroup) a.findViewById(R.id.activity_product_navbar_layout)).getChildAt(2).performClick();
		ListView messages = (ListView) a.findViewById(R.id.activity_product_pagerview).findViewById(R.id.product_comment_list);
		waitFor(() -> text(messages).contains("保质期多久？"));
		// the row of an answered question is reused, as scrolling does, for an unanswered one
		View row = messages.getAdapter().getView(0, null, messages);
		// Position 0 is a question that has a reply.
		assertEquals("回复：有，可以在搜索中查找无糖型。", text(row.findViewById(R.id.product_comment_reply)));
		row = messages.getAdapter().getView(1, row, messages);
		assertEquals("咨询：保质期多久？", text(row.findViewById(R.id.product_comment_remark)));
		// The reused row must hide the previous reply instead of keeping its text.
		assertEquals(View.GONE, row.findViewById(R.id.product_comment_reply).getVisibility());
	}

	/**
	 * The late reply is an empty info element for product 1, which is the shape of the product
	 * record's answer.
	 */
	@Test
	public void answerArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
		// the handler holds the screen weakly: once it is collected, a late answer must not crash the app
		replyAfterCollected(2, open("1"), "<info id=\"1\"></info>");
	}
}
