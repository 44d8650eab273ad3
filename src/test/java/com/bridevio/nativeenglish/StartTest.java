/*
 * Checks the first screen by launching whichever activity the manifest declares as launcher, then
 * listing the visible views that have ids. The other tests reuse launch as their starting point.
 * shows walks the view tree depth first, so its lines follow layout order, and a hidden container
 * hides all its children.
 */
package com.bridevio.nativeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the manifest's launcher activity, as a person first sees it. */
public class StartTest extends AppTest {

	/** Launches the activity that the manifest names as launcher. */
	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bridevio.nativeenglish");
		// Looks the class up by name, so the test follows the manifest rather than a fixed class.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** What a screen shows: each visible view (not a container) that has an id, with its text. */
	static String shows(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		StringBuilder sb = new StringBuilder();
		// Ids whose top byte is 0x7f belong to the app's own package. Framework views and views
		// without an id are skipped, and containers are never named themselves.
		if (!(v instanceof ViewGroup) && (v.getId() >>> 24) == 0x7f) {
			sb.append(v.getResources().getResourceEntryName(v.getId()));
			// A TextView, buttons included, also shows its text in quotes. Other views show only
			// their id name.
			if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shows(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void startShowsDashBoardSignedOutAndLikeOpensTheLikePage() throws Exception {
		Activity activity = launch();
		String shown = shows(activity.getWindow().getDecorView());
		// Printed so the screen's content can be read in the test output when the assertion fails.
		System.out.println(activity.getClass().getSimpleName() + " shows:\n" + shown);
		assertTrue(activity instanceof DashBoard);
		assertEquals("ivSignIn\nivSignUp\nimgvwVipLessons\nimgvwFunLessons\nbtnLike\n", shown);

		activity.findViewById(R.id.btnLike).performClick();
		Intent like = shadowOf(activity).getNextStartedActivity();
		// Like opens a web page through an ACTION_VIEW intent rather than a screen of the app.
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		assertTrue(like.getDataString().startsWith("http://www.facebook.com/plugins/like.php?"));
	}
}
