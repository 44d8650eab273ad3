package com.bridevio.nativeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: the stand-in lesson server, and driving the app as a person does. */
final class Ui {

	/** Starts stubs/server once for this JVM, on a free port, and points the proxy settings at it. */
	static synchronized void startServer() throws Exception {
		if (System.getProperty("http.proxyPort") != null) return;
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/LessonServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
	}

	/** Runs the main looper, where background work posts its results, until the condition holds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for an alert (not a progress dialog) to show, and checks its message. */
	static AlertDialog alert(String message) throws InterruptedException {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
		return dialog;
	}

	/** Clicks a dialog's button and lets its work run. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that the activity's last startActivity asked for. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		return open(from, expected).get();
	}

	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup();
	}

	/** From now on, whether the adapter has told its list of a change after which the state reads 1. */
	static BooleanSupplier told(BaseAdapter adapter, IntSupplier state) {
		int[] told = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = state.getAsInt();
			}
		});
		return () -> told[0] == 1;
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the lesson server can't be reached: the proxy setting names a closed port. */
	static void serverDown(Step step) throws Exception {
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			step.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** The device has no network. */
	static void noNetwork() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** Lays the list out on a phone-sized screen, as a frame would, and gives the row shown at that position. */
	static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
