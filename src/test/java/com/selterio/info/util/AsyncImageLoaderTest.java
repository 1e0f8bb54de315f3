/*
 * Checks both paths of AsyncImageLoader against ServerTest's stub server. On a first request,
 * loadImg returns null and later hands the downloaded bitmap to the callback, storing the image
 * under picdata on storage, named by the MD5 of its URL. A second loader asked for the same URL
 * then returns the bitmap directly.
 */
package com.selterio.info.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.selterio.info.ServerTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest extends ServerTest {

	@Test
	public void rowImageComesFromTheServerIsCachedOnStorageAndReadFromThereNextTime() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		// A card with room to spare (Robolectric's reports none), so the cache is kept as it is.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		String url = "http://api.example/upload/row1.png";
		Bitmap[] arrived = {null};
		// The callback writes into a one-element array so that waitFor can poll for the bitmap.
		assertNull(new AsyncImageLoader(PreferenceManager.getDefaultSharedPreferences(a)).loadImg(url, (bitmap, u) -> arrived[0] = bitmap));
		waitFor(() -> arrived[0] != null);
		assertTrue(new File(FileUtils.getSDPATH() + "21yod/info/picdata/" + MD5Util.strToMD5(url)).isFile());
		// A new loader instance: a non-null return means the bitmap came back without waiting for
		// the callback.
		Bitmap next = new AsyncImageLoader(PreferenceManager.getDefaultSharedPreferences(a)).loadImg(url, (bitmap, u) -> { });
		assertNotNull(next);
	}
}
