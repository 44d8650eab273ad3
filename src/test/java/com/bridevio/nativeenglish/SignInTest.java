/*
 * Exercises sign-in, sign-out and offline mode from DashBoard against the lesson server. Results
 * are read from the app's preferences and from whether the server still serves the VIP feed for a
 * session. logIn fills the form and presses Log In without waiting for an answer. signedIn goes on
 * through the success alert to DashBoard. vipFeedOpens posts a session the way the app does, which
 * tells whether the server still accepts that session after sign-out.
 */
package com.bridevio.nativeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.common.Posturl;
import com.bridevio.nativeenglish.parsers.SignoutParser;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sign in, sign out and offline mode, from DashBoard, against the stand-in lesson server. */
public class SignInTest extends AppTest {

	static SharedPreferences prefs() {
		// The app's preference file. Tests read its keys username, session, userpwd, remember,
		// login and ofline.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE);
	}

	/** DashBoard -> Sign In -> fills the form and presses Log In. */
	static LoginActivity logIn(String uname, String pass, boolean remember) throws Exception {
		DashBoard dash = (DashBoard) StartTest.launch();
		dash.ivSignIn.performClick();
		LoginActivity login = Ui.follow(dash, LoginActivity.class);
		login.edttxtUname.setText(uname);
		login.edttxtUpwd.setText(pass);
		// A click toggles the box, so leaving it alone relies on it starting unchecked.
		if (remember) login.findViewById(R.id.cbRemember).performClick();
		login.findViewById(R.id.ivLogIn).performClick();
		return login;
	}

	/** Signs the running member in and continues to DashBoard. */
	static DashBoard signedIn(boolean remember) throws Exception {
		LoginActivity login = logIn("anna", "english1", remember);
		Ui.press(Ui.alert("Login Successful!"), AlertDialog.BUTTON_POSITIVE);
		return Ui.follow(login, DashBoard.class);
	}

	/**
	 * A first object that has a Title counts as an open feed. Any other first object counts as
	 * refused.
	 */
	static boolean vipFeedOpens(String session) {
		return JSONfunctions.getJSONfromResponseWithoutName(Posturl.postData("http://www.lessons-site.example/vippodcasts1.php",
				Arrays.asList(new BasicNameValuePair("uname", "anna"), new BasicNameValuePair("session", session))))
				.optJSONObject(0).has("Title");
	}

	@Test
	public void emptyFieldIsRefused() throws Exception {
		logIn("anna", "", false);
		Ui.alert("Empty Field.");
	}

	@Test
	public void signInContinuesToDashBoardSignedInAndRemembersThePassword() throws Exception {
		DashBoard dash = signedIn(true);
		assertEquals(View.VISIBLE, dash.ivSignOut.getVisibility());
		assertEquals(View.GONE, dash.ivSignIn.getVisibility());
		assertEquals(View.GONE, dash.ivSignUp.getVisibility());
		assertEquals("anna", prefs().getString("username", ""));
		// The stored session must be one that the server accepts.
		assertTrue(vipFeedOpens(prefs().getString("session", "")));
		assertEquals("english1", prefs().getString("userpwd", ""));

		dash.ivSignIn.performClick();
		LoginActivity again = Ui.follow(dash, LoginActivity.class);
		// On the next visit the form comes prefilled with the remembered password.
		assertEquals("english1", ((EditText) again.findViewById(R.id.edttxtUpwd)).getText().toString());
	}

	@Test
	public void withoutRememberMeThePasswordIsNotStored() throws Exception {
		signedIn(false);
		assertEquals("", prefs().getString("userpwd", ""));
		assertFalse(prefs().getBoolean("remember", true));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		logIn("anna", "nope", false);
		Ui.alert("Wrong username/password");
	}

	@Test
	public void endedMembershipAsksToPayAgain() throws Exception {
		logIn("ben", "english2", false);
		Ui.alert("Yout account has been expired, to continue pay again");
	}

	@Test
	public void cancelAfterLoginSignsOutAtTheServerOffTheUiThread() throws Exception {
		logIn("anna", "english1", false);
		AlertDialog success = Ui.alert("Login Successful!");
		// Posturl asks ProxySelector.getDefault for each request. Wrapping it therefore records
		// which thread made the sign-out request, while still routing the request to the server.
		ProxySelector system = ProxySelector.getDefault();
		List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				onUiThread.add(Looper.getMainLooper().isCurrentThread());
				return system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Ui.press(success, AlertDialog.BUTTON_NEGATIVE);
			// Waits until at least one request has gone through the selector.
			Ui.waitUntil(() -> !onUiThread.isEmpty());
		} finally {
			// The plain selector is put back even on failure, so later tests don't record into
			// this list.
			ProxySelector.setDefault(system);
		}
		// No request may have been made on the main thread.
		assertFalse(onUiThread.contains(true));
		String session = AppConstants.vecStrResultSignIN.get(0).Session;
		// The sign-out runs in the background, so this polls until the server refuses the session.
		Ui.waitUntil(() -> !vipFeedOpens(session));
		assertEquals("", prefs().getString("session", "x"));
		assertFalse(prefs().getBoolean("login", true));
	}

	@Test
	public void loginWhoseRequestFailsIsNotShownAsTheEarlierSuccess() throws Exception {
		logIn("anna", "english1", false);
		Ui.press(Ui.alert("Login Successful!"), AlertDialog.BUTTON_NEGATIVE);
		// With the server down, the second login must end without any alert instead of repeating
		// the earlier success.
		Ui.serverDown(() -> SignUpTest.nothingHappens(logIn("anna", "english1", false)));
		assertFalse(prefs().getBoolean("login", true));
	}

	@Test
	public void offlineModeNeedsARememberedLogin() throws Exception {
		Ui.noNetwork();
		LoginActivity login = logIn("anna", "english1", false);
		// Confirming the no-network alert leads to the offline check. With nothing remembered it
		// is refused, and no screen starts.
		Ui.press(Ui.alert("Network not available"), AlertDialog.BUTTON_POSITIVE);
		Ui.alert("Offline mode needs a remembered login.");
		assertFalse(prefs().getBoolean("login", false));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void noNetworkOffersOfflineModeToTheRememberedLogin() throws Exception {
		// Signing in with remember and then out leaves the remembered login that offline mode
		// needs later.
		signedIn(true).ivSignOut.performClick();
		Ui.press(Ui.alert("Logout Successful"), AlertDialog.BUTTON_POSITIVE);
		Ui.noNetwork();
		LoginActivity login = logIn("anna", "english1", false);
		Ui.press(Ui.alert("Network not available"), AlertDialog.BUTTON_POSITIVE);
		DashBoard dash = Ui.follow(login, DashBoard.class);
		assertEquals(View.VISIBLE, dash.ivSignOut.getVisibility());
		assertTrue(prefs().getBoolean("ofline", false));

		// Signing out of offline mode shows no alert. It goes straight back to DashBoard and
		// clears both login and ofline.
		dash.ivSignOut.performClick();
		DashBoard out = Ui.follow(dash, DashBoard.class);
		assertEquals(View.VISIBLE, out.ivSignIn.getVisibility());
		assertFalse(prefs().getBoolean("login", true));
		assertFalse(prefs().getBoolean("ofline", true));
	}

	@Test
	public void signOutEndsTheSessionAtTheServer() throws Exception {
		DashBoard dash = signedIn(false);
		String session = prefs().getString("session", "");
		dash.ivSignOut.performClick();
		Ui.press(Ui.alert("Logout Successful"), AlertDialog.BUTTON_POSITIVE);
		DashBoard out = Ui.follow(dash, DashBoard.class);
		assertEquals(View.VISIBLE, out.ivSignIn.getVisibility());
		assertEquals(View.GONE, out.ivSignOut.getVisibility());
		assertFalse(vipFeedOpens(session));
	}

	@Test
	public void signoutParserReadsTheServersReply() throws Exception {
		// Posts a sign-out without a session field. The parser stores the server's reply in
		// AppConstants.vecStrResultSignIN, where the checks read it.
		new SignoutParser(RuntimeEnvironment.getApplication(), Posturl.postData("http://www.lessons.example/ememberlogout.php",
				Arrays.asList(new BasicNameValuePair("uname", "anna"))));
		assertEquals("User/session missing", AppConstants.vecStrResultSignIN.get(0).Result);
		assertEquals("", AppConstants.vecStrResultSignIN.get(0).Session);
	}
}
