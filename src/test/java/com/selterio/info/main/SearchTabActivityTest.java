/*
 * Drives SearchTabActivity under Robolectric and checks four behaviours. Tapping a word in the
 * keyword cloud, or typing a query, starts SearchResultActivity with the text in the "keyword"
 * extra, and a radio button sends typed queries to SearchProductActivity instead. The random index
 * picker returns distinct values within its inclusive bounds. A long horizontal fling, the turn
 * button or a strong accelerometer reading replaces the cloud's batch of words, while a short
 * fling, a gentle reading or any reading after pause does not. The sensor test adds the
 * accelerometer between create and resume so that it exists when the activity starts.
 */
package com.selterio.info.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.view.SearchProductActivity;
import com.selterio.info.view.SearchResultActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SearchTabActivityTest {

	private SearchTabActivity open() {
		return Robolectric.buildActivity(SearchTabActivity.class).setup().get();
	}

	/**
	 * Types the text, clicks the search image and returns the intent the activity started, or null
	 * if it started none. getNextStartedActivity consumes that intent, so each call sees only its
	 * own.
	 */
	private Intent search(SearchTabActivity a, String text) {
		((EditText) a.findViewById(R.id.search_tab_textview)).setText(text);
		a.findViewById(R.id.search_tab_searchimg2).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void keywordsAndTypedSearchOpenResults() {
		SearchTabActivity a = open();
		RelativeLayout cloud = a.findViewById(R.id.search_tab_rlayout);
		// After setup the first batch has put seven views into the cloud layout, so index 3 is a
		// word in the middle of it.
		assertEquals(7, cloud.getChildCount());
		TextView word = (TextView) cloud.getChildAt(3);
		word.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(word.getText().toString(), i.getStringExtra("keyword"));

		View clear = a.findViewById(R.id.search_tab_searchimg1);
		// The clear image stays hidden while the query field is empty and appears once a search
		// has text.
		assertEquals(View.GONE, clear.getVisibility());
		i = search(a, "养生");
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("养生", i.getStringExtra("keyword"));
		// Once the first radio button is checked, typed searches open SearchProductActivity rather
		// than SearchResultActivity.
		a.findViewById(R.id.search_radio_btn1).performClick();
		i = search(a, "感冒");
		assertEquals(SearchProductActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("感冒", i.getStringExtra("keyword"));
		clear.performClick();
		assertEquals("", ((EditText) a.findViewById(R.id.search_tab_textview)).getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		// A query of only spaces starts no activity, so search returns null.
		assertNull(search(a, "  "));
	}

	@Test
	public void randomNoRepeatNumIsDistinctAndInRange() {
		SearchTabActivity a = open();
		for (int n = 0; n < 50; n++) {
			// Draws 7 values from 0..41 inclusive; a HashSet of size 7 shows that none repeats.
			ArrayList<Integer> l = a.getRandomNoRepeatNum(0, 41, 7);
			assertEquals(7, new HashSet<>(l).size());
			for (int v : l) {
				assertTrue(v >= 0 && v <= 41);
			}
		}
		// the whole range: both ends are reachable
		assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6)),
				new HashSet<>(a.getRandomNoRepeatNum(0, 6, 7)));
	}

	/**
	 * Sends down, move and up events at y = 400 within 20 ms. From 300 to 100 (200 px) counts as a
	 * fling, while from 300 to 270 (30 px) is too short to change the batch.
	 */
	private static void fling(SearchTabActivity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void flingShakeAndTurnBringNewBatch() throws Exception {
		// Only create runs here, so the accelerometer can be added to the shadow sensor manager
		// before start and resume.
		ActivityController<SearchTabActivity> c = Robolectric.buildActivity(SearchTabActivity.class).create();
		SearchTabActivity a = c.get();
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager ssm = shadowOf(sm);
		ssm.addSensor(acc);
		c.start().resume().visible();
		RelativeLayout cloud = a.findViewById(R.id.search_tab_rlayout);
		// A one-element array lets both lambdas read and replace the view last seen at the end of
		// the cloud.
		View[] last = { cloud.getChildAt(6) };
		// After each change the cloud holds 14 children and its last child is a view not seen
		// before, which becomes the reference for the next check.
		Runnable batch = () -> {
			assertEquals(14, cloud.getChildCount());
			assertNotSame(last[0], cloud.getChildAt(13));
			last[0] = cloud.getChildAt(13);
		};
		// No change: the cloud's last child is still the recorded view.
		Runnable same = () -> assertSame(last[0], cloud.getChildAt(cloud.getChildCount() - 1));

		fling(a, 300, 100); // left
		batch.run();
		fling(a, 100, 300); // right
		batch.run();
		fling(a, 300, 270); // too short
		same.run();
		a.findViewById(R.id.search_tab_animturn).performClick();
		batch.run();

		Thread.sleep(200);
		// A reading of 1 on each axis is too weak to count as a shake.
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 1, 1, 1 }).build()); // gentle
		same.run();
		Thread.sleep(200);
		// A reading of 20 on each axis counts as a shake and brings a new batch.
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 20, 20, 20 }).build()); // shake
		batch.run();
		// After pause the activity no longer reacts to readings, so even a strong one leaves the
		// batch as it was.
		c.pause();
		Thread.sleep(200);
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { -20, -20, -20 }).build()); // not listening any more
		same.run();
	}
}
