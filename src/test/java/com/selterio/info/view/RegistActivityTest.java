/*
 * Tests the registration form. The submit helper fills the three fields, taps submit and waits
 * until the button is usable again. A valid new mobile number registers and closes the screen. A
 * mismatched password, a taken number and a malformed number are each refused with their own
 * toast, and the screen stays open.
 */
package com.selterio.info.view;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest extends ServerTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set-up screen.
	 */
	private final RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();

	private void submit(String username, String password, String repassword) throws Exception {
		((EditText) a.findViewById(R.id.regist_username_edit)).setText(username);
		((EditText) a.findViewById(R.id.regist_password_edit)).setText(password);
		((EditText) a.findViewById(R.id.regist_repassword_edit)).setText(repassword);
		a.findViewById(R.id.regist_submit).performClick();
		// The button is re-enabled when a submission ends, whether it was refused locally or
		// answered by the server.
		waitFor(() -> a.findViewById(R.id.regist_submit).isEnabled());
	}

	@Test
	public void registeringANewMobileNumberClosesTheScreen() throws Exception {
		((EditText) a.findViewById(R.id.regist_anonname_edit)).setText("小张");
		// 11 digits starting with 1 is the server's accepted form of a mobile number.
		submit("13912345678", "secret", "secret");
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void mismatchedPasswordsTakenAndNonMobileNumbersAreRefused() throws Exception {
		submit("13912345679", "one", "two");
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		// The mismatch is caught before any request, so no progress dialog was shown.
		assertNull("no request was sent", ShadowDialog.getLatestDialog());
		submit("13800000000", "secret", "secret");
		// 13800000000 already has an account on the server.
		assertEquals("该用户被注册了，请更换重试", ShadowToast.getTextOfLatestToast());
		submit("12345", "secret", "secret");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		// After the malformed number, the username field is emptied.
		assertEquals("", ((EditText) a.findViewById(R.id.regist_username_edit)).getText().toString());
		assertFalse(a.isFinishing());
	}
}
