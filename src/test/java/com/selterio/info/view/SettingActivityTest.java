/*
 * Tests the settings screen. With images turned off, the image loader returns nothing, never calls
 * back and writes no cache file. Clearing favorites then deletes only the favorite file, and
 * clearing images deletes the picture cache. click finds a preference's row by identity, taps it
 * and confirms any clear dialog.
 */
package com.selterio.info.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.selterio.info.ServerTest;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.FileUtils;
import com.selterio.info.util.MD5Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ServerTest {

	@Test
	public void imagesOffFetchesNoneAndClearingDeletesFavoritesThenImages() throws Exception {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// Tapping this row turns the image setting off, as the following checks depend on.
		click(a, "setting_image_view");
		boolean[] refreshed = {false};
		String url = "http://api.example/upload/off.png";
		// The loader reads the same default preferences the screen just changed.
		assertNull(new AsyncImageLoader(PreferenceManager.getDefaultSharedPreferences(a)).loadImg(url, (b, u) -> refreshed[0] = true));
		// Gives any background download time to finish before posted callbacks run.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertFalse(refreshed[0]);
		// A fetched image would be cached under picdata, named by the MD5 of its URL.
		assertFalse(new File(FileUtils.getSDPATH() + "21yod/info/picdata/" + MD5Util.strToMD5(url)).exists());

		FileUtils.createDir("21yod/info/favorite/");
		FileUtils.createDir("21yod/info/picdata/");
		File favorites = FileUtils.createFile("21yod/info/favorite/HOMEDATA100");
		File image = FileUtils.createFile("21yod/info/picdata/cached");
		click(a, "setting_clear_favorite");
		assertFalse(favorites.exists());
		// Clearing favorites must leave the picture cache alone.
		assertTrue(image.exists());
		click(a, "setting_clear_image");
		assertFalse(image.exists());
	}

	/** Taps the preference's row, then 确定 in the dialog that a clear row asks. */
	private static void click(SettingActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows hold the preference objects themselves, so an identity match finds the row of
			// this key.
			if (list.getAdapter().getItem(i) == a.findPreference(key)) {
				// Robolectric lets the view be null here; the position is what selects the
				// preference.
				list.performItemClick(null, i, i);
			}
		}
		if (key.startsWith("setting_clear")) {
			// Only the clear rows ask for confirmation, so only they have a dialog to accept.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Runs whatever the click or confirmation posted to the main thread.
		ShadowLooper.idleMainLooper();
	}
}
