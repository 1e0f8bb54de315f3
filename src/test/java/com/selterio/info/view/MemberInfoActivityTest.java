/*
 * Drives the member details screen against the server. The first test checks that the account's
 * fields are shown, then edits name, email and sex and saves. It then builds a second screen that
 * must read the saved values back from the server, so the edit has to persist beyond the first
 * screen's views. The second test passes a built screen and a raw reply to replyAfterCollected.
 */
package com.selterio.info.view;

import static com.selterio.info.view.MemberActivityTest.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.RadioButton;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberInfoActivityTest extends ServerTest {

	@Test
	public void showsTheServersFieldsAndSavesTheEditedOnes() throws Exception {
		loggedIn(true);
		// setup() runs the whole create, start and resume sequence, so the screen's fetch of the
		// member record starts here.
		MemberInfoActivity a = Robolectric.buildActivity(MemberInfoActivity.class).setup().get();
		waitFor(() -> text(a, R.id.member_info_truename_edit).equals("王小明"));
		assertEquals("健康小明", text(a, R.id.member_info_anonname_edit));
		assertEquals("xiaoming@example.com", text(a, R.id.member_info_email_edit));
		assertEquals("13800000000", text(a, R.id.member_info_mobile_edit));
		// The male button is checked because the server's record for this account carries that
		// sex.
		assertTrue(((RadioButton) a.findViewById(R.id.member_info_sex_male)).isChecked());
		((EditText) a.findViewById(R.id.member_info_truename_edit)).setText("王大明");
		((EditText) a.findViewById(R.id.member_info_email_edit)).setText("daming@example.com");
		// Clicking, rather than setting the checked state, goes through the radio group as a
		// user's tap would, so the saved sex changes too.
		a.findViewById(R.id.member_info_sex_female).performClick();
		a.findViewById(R.id.member_edit).performClick();
		// The save has finished once the save button is enabled again, and only then is its toast
		// there to check.
		waitFor(() -> a.findViewById(R.id.member_edit).isEnabled());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// A separate screen has empty views, so the values it waits for can only come from a new
		// request after the save.
		MemberInfoActivity b = Robolectric.buildActivity(MemberInfoActivity.class).setup().get();
		waitFor(() -> text(b, R.id.member_info_truename_edit).equals("王大明"));
		assertEquals("daming@example.com", text(b, R.id.member_info_email_edit));
		assertTrue(((RadioButton) b.findViewById(R.id.member_info_sex_female)).isChecked());
	}

	@Test
	public void aReplyAfterTheScreenIsCollectedIsDropped() throws Exception {
		loggedIn(true);
		// The reply follows the OK||truename||anonname||email||sex||mobile form: here email and
		// mobile are empty and sex is 1.
		replyAfterCollected(1, Robolectric.buildActivity(MemberInfoActivity.class).setup().get(), "OK||王小明||健康小明||||1||");
	}
}
