/*
 * Logs in through LoginActivity against the stub server. The register link opens RegistActivity. A
 * correct password toasts success, finishes the screen and writes LOGIN_STATUS, USER_NAME and
 * ANON_NAME to the USER_LOGIN_STATUS preferences, and the stored user name prefills the next login
 * screen. A wrong password changes none of these. Destroying the screen mid-request dismisses its
 * dialog, and replyAfterCollected checks that a late reply is dropped. The login helper waits
 * until the submit button is enabled again, which marks the request as finished.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own set-up
	 * activity here, including tests that build another one.
	 */
	private final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();

	private void login(String username, String password) throws Exception {
		((EditText) a.findViewById(R.id.login_username_edit)).setText(username);
		((EditText) a.findViewById(R.id.login_password_edit)).setText(password);
		a.findViewById(R.id.login_submit).performClick();
		// The submit button is enabled again once the request has finished.
		waitFor(() -> a.findViewById(R.id.login_submit).isEnabled());
	}

	@Test
	public void loginStoresTheStatusAndNamesTheHomeScreenReads() throws Exception {
		a.findViewById(R.id.login_reg_text).performClick();
		assertEquals(RegistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		login("13800000000", "123456");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// IndexTabActivity.onResume greets ANON_NAME when LOGIN_STATUS is set
		SharedPreferences sp = a.getSharedPreferences("USER_LOGIN_STATUS", 0);
		assertTrue(sp.getBoolean("LOGIN_STATUS", false));
		assertEquals("13800000000", sp.getString("USER_NAME", ""));
		assertEquals("健康小明", sp.getString("ANON_NAME", ""));
		// A fresh login screen reads the stored USER_NAME into the username field.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000000", ((EditText) next.findViewById(R.id.login_username_edit)).getText().toString());
	}

	@Test
	public void leavingWhileLoggingInClosesTheDialogAndALaterReplyIsDropped() throws Exception {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity b = c.get();
		((EditText) b.findViewById(R.id.login_username_edit)).setText("13800000000");
		((EditText) b.findViewById(R.id.login_password_edit)).setText("123456");
		b.findViewById(R.id.login_submit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The activity is torn down while the request is still running, before any reply arrives.
		c.pause().stop().destroy();
		assertFalse(dialog.isShowing());
		waitFor(() -> b.findViewById(R.id.login_submit).isEnabled());
		// The reply has the server's ||-separated form: status, user name, display name.
		replyAfterCollected(1, b, "OK||13800000000||健康小明");
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		login("13800000000", "wrong");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// After a refused login, LOGIN_STATUS is still absent, so the false default is returned.
		assertFalse(a.getSharedPreferences("USER_LOGIN_STATUS", 0).getBoolean("LOGIN_STATUS", false));
	}
}
