/*
 * Runs MyAutoUpdate.check against ServerTest's stub server in three cases. When the server's
 * version is newer, a new-version dialog shows the version and its notes, and accepting it
 * downloads a file into the temp directory behind a progress dialog. When the installed
 * versionCode equals the server's, an up-to-date toast appears. When a page that is not version
 * info answers, a cannot-reach-server toast appears. Each result arrives asynchronously, so every
 * step polls with waitFor.
 */
package com.selterio.info.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.selterio.info.ServerTest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAutoUpdateTest extends ServerTest {

	@Test
	public void newerVersionDownloadsWithProgressAndTheUnsignedFileIsDeleted() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		new MyAutoUpdate(a, true).check();
		waitFor(() -> "检测到新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("更新版本：1.1") && message.contains("新增药店地图"));
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Downloads are recognised by the sampleco_1.1 prefix. The count is taken beforehand so
		// that leftovers in the shared temp directory do not affect the check.
		FilenameFilter download = (d, n) -> n.startsWith("sampleco_1.1");
		int before = tmp.list(download).length;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The download is done once the progress dialog has closed and the number of matching
		// files is back to the earlier count, which means the downloaded file was removed.
		waitFor(() -> !progress.isShowing() && tmp.list(download).length == before);
		assertTrue(progress.getMax() > 0);
		// The progress reached its maximum, so the whole file was received.
		assertEquals(progress.getMax(), progress.getProgress());
		// No activity is started for the removed file.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noNewerVersionSaysSo() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		// The installed version is already the server's (stubs/data.txt, record V).
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode = 2;
		new MyAutoUpdate(a, true).check();
		waitFor(() -> "你的版本是最新的".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPageThatIsNoVersionInfoSaysTheServerCannotBeReached() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		// A proxy's own page answers in place of the update server.
		stopServer();
		HttpServer proxy = HttpServer.create(new InetSocketAddress(System.getProperty("stub.addr", "127.0.0.1"), 80), 0);
		proxy.createContext("/", ex -> {
			byte[] page = "<html>Please log in to the network</html>".getBytes();
			// The page answers with status 200, so the refusal must come from its content, not
			// from an HTTP error.
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		proxy.start();
		try {
			new MyAutoUpdate(a, true).check();
			waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			proxy.stop(0);
			startServer();
		}
	}
}
