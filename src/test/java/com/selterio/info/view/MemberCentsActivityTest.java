/*
 * Checks MemberCentsActivity for a logged-in member. Loading fills a spinner with three exchange
 * amounts and shows 1500 points and 0 yuan. Exchanging the first amount, 10 yuan for 1000 points,
 * leaves 500 points and 10 yuan. Exchanging 50 yuan for 5000 points exceeds the points and is
 * refused, leaving them unchanged. resultData copes with an empty amount list and a blank scale
 * field. Each exchange waits for the edit button to be enabled again.
 */
package com.selterio.info.view;

import static com.selterio.info.view.MemberActivityTest.*;
import static org.junit.Assert.*;

import android.widget.Spinner;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberCentsActivityTest extends ServerTest {

	private MemberCentsActivity open() throws Exception {
		loggedIn(true);
		MemberCentsActivity a = Robolectric.buildActivity(MemberCentsActivity.class).setup().get();
		Spinner spinner = a.findViewById(R.id.member_info_spinner);
		// Three entries and an enabled spinner mean the server's amounts have been loaded.
		waitFor(() -> spinner.getCount() == 3 && spinner.isEnabled());
		return a;
	}

	private void exchange(MemberCentsActivity a, int index) throws Exception {
		((Spinner) a.findViewById(R.id.member_info_spinner)).setSelection(index);
		a.findViewById(R.id.member_edit).performClick();
		waitFor(() -> a.findViewById(R.id.member_edit).isEnabled());
	}

	@Test
	public void listsTheAmountsAndExchangesCentsForMoney() throws Exception {
		MemberCentsActivity a = open();
		Spinner spinner = a.findViewById(R.id.member_info_spinner);
		assertEquals("10元 (1000分)", spinner.getItemAtPosition(0));
		assertEquals("50元 (5000分)", spinner.getItemAtPosition(2));
		assertEquals("1500分", text(a, R.id.member_info_cents));
		assertEquals("0元", text(a, R.id.member_info_nbill));
		exchange(a, 0);
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		// 1500 − 1000 = 500 points, and the balance goes from 0 to 10 yuan.
		assertEquals("500分", text(a, R.id.member_info_cents));
		assertEquals("10元", text(a, R.id.member_info_nbill));
	}

	@Test
	public void anEmptyAmountListOrABlankScaleIsShown() throws Exception {
		MemberCentsActivity a = open();
		Spinner spinner = a.findViewById(R.id.member_info_spinner);
		// An empty amount field gives a spinner with no entries.
		a.resultData("OK||1500||0||||");
		assertEquals(0, spinner.getCount());
		// With a blank scale and the amounts 10#20, the first entry still shows 10 yuan as 1000
		// points, as it does with the server's data.
		a.resultData("OK||1500||0|| ||10#20");
		assertEquals("10元 (1000分)", spinner.getItemAtPosition(0));
	}

	@Test
	public void moreThanTheCentsAllowIsRefused() throws Exception {
		MemberCentsActivity a = open();
		String cents = text(a, R.id.member_info_cents);
		// Index 2 is 50 yuan for 5000 points, more than the 1500 points held.
		exchange(a, 2);
		assertEquals("对不起，您的积分不足", ShadowToast.getTextOfLatestToast());
		assertEquals(cents, text(a, R.id.member_info_cents));
	}
}
