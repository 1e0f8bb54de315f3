/*
 * Tests product search. A keyword with a trailing space must still match, because the server trims
 * it. The list shows the matches and a footer. Tapping a row opens the product screen with that
 * row's bean.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;
import com.selterio.info.bean.ProductBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchProductActivityTest extends ServerTest {

	@Test
	public void listsMatchingProductsAndOpensOne() throws Exception {
		SearchProductActivity a = Robolectric.buildActivity(SearchProductActivity.class,
				new Intent().putExtra("keyword", "鼻 ")).setup().get(); // a keyboard's trailing space
		ListView list = a.findViewById(R.id.search_product_list);
		waitFor(() -> list.getAdapter().getCount() > 1);
		// Two products match, followed by the footer row, which makes 3.
		assertEquals(3, list.getAdapter().getCount()); // 氯雷他定片, 感冒灵颗粒, footer
		TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.listview_05_text1);
		assertEquals("感冒灵颗粒", name.getText().toString());

		// Row 0 is the first match; the list has no header.
		shadowOf(list).performItemClick(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), i.getComponent().getClassName());
		// The bean passed on carries both the id and the name from the search result.
		assertEquals("6", ((ProductBean) i.getSerializableExtra("currItem")).getId());
		assertEquals("氯雷他定片", ((ProductBean) i.getSerializableExtra("currItem")).getName());
	}
}
