/*
 * Checks MemberActivity with the login state written straight into the USER_LOGIN_STATUS
 * preferences. When logged in, the screen fetches and shows the name, points and account balance.
 * Its edit button opens MemberInfoActivity. Its expandable list leads to MemberCentsActivity and
 * to logging out, which stores LOGIN_STATUS false, opens LoginActivity and finishes. When logged
 * out, it opens LoginActivity and finishes straight away. The static helpers are shared with
 * MemberCentsActivityTest.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest extends ServerTest {

	/** What LoginActivity stores for the seeded member of stubs/data.txt. */
	static void loggedIn(boolean status) {
		// commit writes synchronously, so an activity built right after sees the values.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_LOGIN_STATUS", Context.MODE_PRIVATE).edit()
				.putBoolean("LOGIN_STATUS", status).putString("USER_NAME", "13800000000").commit();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aReplyAfterTheScreenIsCollectedIsDropped() throws Exception {
		loggedIn(true);
		// The reply has ||-separated fields: status, name, points, balance and a final empty
		// field.
		replyAfterCollected(1, Robolectric.buildActivity(MemberActivity.class).setup().get(), "OK||健康小明||1500||0||");
	}

	@Test
	public void showsTheServersMemberInfoAndLogsOut() throws Exception {
		loggedIn(true);
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		waitFor(() -> text(a, R.id.member_name).equals("健康小明"));
		assertEquals("积分：1500分", text(a, R.id.member_cents));
		assertEquals("虚拟账户：0元", text(a, R.id.member_nbill));
		a.findViewById(R.id.member_edit).performClick();
		assertEquals(MemberInfoActivity.class.getName(), started(a));
		ExpandableListView list = a.findViewById(R.id.member_list);
		// Flat positions shift as groups open. Clicking flat 0 expands group 0, whose one child
		// sits at flat 1, so group 1's header moves to flat 2 and its first child to flat 3.
		list.performItemClick(null, 0, 0); // 积分管理 opens: 积分兑换
		list.performItemClick(null, 1, 0);
		assertEquals(MemberCentsActivity.class.getName(), started(a));
		list.performItemClick(null, 2, 1); // 账号管理 opens: 注销账号, 退出账号
		assertTrue(list.isGroupExpanded(1));
		list.performItemClick(null, 3, 0); // 注销账号
		// The default of true means this passes only if LOGIN_STATUS was actually stored as false.
		assertFalse(a.getSharedPreferences("USER_LOGIN_STATUS", 0).getBoolean("LOGIN_STATUS", true));
		assertEquals(LoginActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void loggedOutItOpensTheLoginScreen() {
		loggedIn(false);
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}
}
