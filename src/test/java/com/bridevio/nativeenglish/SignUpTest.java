/*
 * Covers registering through Sign Up, Buy Now and the register form, and renewing an ended
 * membership. Purchases are answered by BillingService, which setNextPurchasePaid marks as paid
 * for one purchase at a time. Outcomes are read from the alerts and from the member list the
 * server returns, which isMember searches for a username. SignInTest also uses nothingHappens, for
 * a login that must end silently.
 */
package com.bridevio.nativeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.bridevio.nativeenglish.in_app_billing.BillingService;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Sign up and renewal: the purchase (billing stand-in) and the stand-in lesson server. */
public class SignUpTest extends AppTest {

	/** DashBoard -> Sign Up -> Buy Now -> the register form, filled in and sent. */
	static RegisterForm register(String... fields) throws Exception {
		DashBoard dash = (DashBoard) StartTest.launch();
		dash.ivSignUp.performClick();
		SignUpActivity signUp = Ui.follow(dash, SignUpActivity.class);
		signUp.findViewById(R.id.ivBuyNow).performClick();
		RegisterForm form = Ui.follow(signUp, RegisterForm.class);
		int[] ids = { R.id.edttxtFname, R.id.edttxtLname, R.id.edttxtEmail, R.id.edttxtUname, R.id.edttxtUpwd, R.id.edttxtConfirmUpwd };
		// The fields are given in the order of ids: first name, last name, email, username,
		// password, confirmation. All six must be passed.
		for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(fields[i]);
		form.btnRegster.performClick();
		return form;
	}

	static boolean isMember(String uname) {
		// Searches the serialized array for the username as a JSON string field. A failed fetch
		// gives an empty array, which reads as not a member.
		return JSONfunctions.getJSONfromURLWithoutName("http://www.app-host.example/countmembers.php").toString()
				.contains("\"MemberUsername\":\"" + uname + "\"");
	}

	/** Lets the screen's request finish (a purchase answer, a login), and checks that no alert followed it. */
	static void nothingHappens(BaseActivity form) throws Exception {
		// Waits for the progress dialog to close, then idles once more so any alert posted after
		// it shows before the check.
		Ui.waitUntil(() -> !form.prgrssDialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void formChecksItsFields() throws Exception {
		register("Dan", "", "dan@mail.example", "dan", "pw", "pw");
		Ui.alert("Please fill all the details");
		register("Dan", "Fox", "dan-at-mail", "dan", "pw", "pw");
		Ui.alert("Invalid Email ID");
		register("Dan", "Fox", "dan@mail.example", "dan", "pw", "pw2");
		Ui.alert("Enter same password in both fields");
	}

	@Test
	public void takenUserNameIsRefused() throws Exception {
		register("Anna", "Lee", "other@mail.example", "anna", "pw", "pw");
		Ui.alert("UserName already Exist");
	}

	@Test
	public void unpaidPurchaseRegistersNobody() throws Exception {
		// Without setNextPurchasePaid the purchase stays unpaid: the form ends quietly and no
		// member is created.
		nothingHappens(register("Eve", "Gray", "eve@mail.example", "eve", "pw", "pw"));
		assertFalse(isMember("eve"));
	}

	@Test
	public void paidPurchaseRegistersTheMemberWhoCanThenSignIn() throws Exception {
		// This covers only the next purchase, so it is set again before the second registration
		// below.
		BillingService.setNextPurchasePaid(true);
		register("Finn", "Hart", "finn@mail.example", "finn", "pw5", "pw5");
		Ui.alert("Success! Membership creation succeeded.");
		assertTrue(isMember("finn"));
		SignInTest.logIn("finn", "pw5", false);
		Ui.alert("Login Successful!");

		BillingService.setNextPurchasePaid(true);
		// Reuses finn's email under a new username, which must be refused.
		register("Gus", "Hart", "finn@mail.example", "gus", "pw", "pw");
		Ui.alert("Username or Email already registered!");
		assertFalse(isMember("gus"));
	}

	@Test
	public void unpaidRenewalChangesNothing() throws Exception {
		SignInTest.logIn("ben", "english2", false);
		Ui.press(Ui.alert("Yout account has been expired, to continue pay again"), AlertDialog.BUTTON_POSITIVE);
		// Idles so the unpaid renewal started by the button finishes before the next login.
		shadowOf(Looper.getMainLooper()).idle();
		SignInTest.logIn("ben", "english2", false);
		Ui.alert("Yout account has been expired, to continue pay again");
	}

	@Test
	public void paidRenewalActivatesTheMemberAgain() throws Exception {
		SignInTest.logIn("cara", "english3", false);
		BillingService.setNextPurchasePaid(true);
		Ui.press(Ui.alert("Yout account has been expired, to continue pay again"), AlertDialog.BUTTON_POSITIVE);
		Ui.alert("Success! Membership creation succeeded.");
		SignInTest.logIn("cara", "english3", false);
		Ui.alert("Login Successful!");
	}

	@Test
	public void vipBannerOpensTheRegisterForm() throws Exception {
		DashBoard dash = (DashBoard) StartTest.launch();
		dash.imgvwVipLessons.performClick();
		VipEnglishLesson vip = Ui.follow(dash, VipEnglishLesson.class);
		vip.llBuyMemberShip.performClick();
		Ui.follow(vip, RegisterForm.class);
	}
}
