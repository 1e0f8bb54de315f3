package com.selterio.info;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the screen tests: each test class gets a fresh stub server (stubs/StubServer.java) on port 80 of
 * stub.addr (127.0.0.1), which the app reaches through -Djdk.net.hosts.file=stubs/hosts.
 */
public abstract class ServerTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String addr = System.getProperty("stub.addr", "127.0.0.1");
		server = new ProcessBuilder(java, "stubs/StubServer.java", addr).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(addr, 80), 200);
				return;
			} catch (Exception e) {
				if (!server.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("stub server did not start", e);
				}
				Thread.sleep(100);
			}
		}
	}

	/** A phone is in touch mode: lists show their first rows, with no selection that scrolls them. */
	@Before
	public void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/**
	 * Runs the main looper, moving its clock 100 ms a round so that delayed posts run too, until the condition
	 * holds (the app's worker threads post their results to it).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The server's reply (message what, "httpstr") reaches the screen's handler after the screen was collected
	 * (its weak reference is clear).
	 */
	public static void replyAfterCollected(int what, Activity a, String httpstr) throws Exception {
		Field field = a.getClass().getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(a);
		Field ref = handler.getClass().getDeclaredField("mActivity");
		ref.setAccessible(true);
		((WeakReference<?>) ref.get(handler)).clear();
		Message message = handler.obtainMessage(what);
		message.getData().putString("httpstr", httpstr);
		handler.dispatchMessage(message);
	}
}
