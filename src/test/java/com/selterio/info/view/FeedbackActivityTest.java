/*
 * Checks FeedbackActivity against the stub server. A blank entry opens no dialog. A submission
 * toasts success and clears the field. A second submission from the same ANDROID_ID is refused in
 * a dialog that mentions it is still being processed, and the text stays, while another ANDROID_ID
 * is accepted. An unsent draft returns after the activity is destroyed and built again. The send
 * helper sets the device id, types and submits, then waits for the submit button to be enabled
 * again, which marks the end of the request.
 */
package com.selterio.info.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.selterio.info.R;
import com.selterio.info.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends ServerTest {

	@Test
	public void sendsWithTheAndroidIdAndStopsASecondOneFromTheSameDevice() throws Exception {
		FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
		EditText content = a.findViewById(R.id.feedback_content);
		Button submit = a.findViewById(R.id.feedback_submit);
		content.setText("  ");
		submit.performClick();
		// Text of only spaces is not sent, so no dialog at all appears.
		assertNull(ShadowDialog.getLatestDialog());
		send(a, "device-a");
		assertEquals("提交成功,谢谢您的支持", ShadowToast.getTextOfLatestToast());
		assertEquals("", content.getText().toString());
		send(a, "device-a");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("还处理中"));
		// After the refusal the typed text stays in the field.
		assertEquals("字太小了", content.getText().toString());
		send(a, "device-b");
		assertEquals("", content.getText().toString());
	}

	private static void send(FeedbackActivity a, String device) throws Exception {
		// Writing ANDROID_ID directly lets one test act as two devices.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, device);
		((EditText) a.findViewById(R.id.feedback_content)).setText("字太小了");
		Button submit = a.findViewById(R.id.feedback_submit);
		submit.performClick();
		waitFor(submit::isEnabled);
	}

	@Test
	public void draftIsBackAfterLeavingAndReopening() {
		ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
		((EditText) c.get().findViewById(R.id.feedback_content)).setText("草稿");
		// Full teardown, so the new instance can show the draft only from stored state, not from
		// the old views.
		c.pause().stop().destroy();
		EditText again = Robolectric.setupActivity(FeedbackActivity.class).findViewById(R.id.feedback_content);
		assertEquals("草稿", again.getText().toString());
	}
}
