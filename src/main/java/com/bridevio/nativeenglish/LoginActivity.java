/*
 * Signs a user in through a login form placed inside the `llMiddle` container and branches on the
 * server's reply. A click posts the typed credentials from a background `Login` task; the parser's
 * result lands in the static `AppConstants.vecStrResultSignIN`, which `onPostExecute` reads on the
 * UI thread to pick one of four dialogs. A successful sign-in writes username, session and login
 * flags to the "ChinaPrefFile" preferences, then offers to open `DashBoard` or to log out again.
 * An expired account can start an in-app purchase; when the observer sees a purchased state,
 * `ValidateforYear` posts the username and reports the reply it reads from
 * `AppConstants.vecStrResultSignUP`. With no network, an offline mode opens `DashBoard` only when
 * the typed credentials equal the remembered ones.
 */
package com.bridevio.nativeenglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.common.Posturl;
import com.bridevio.nativeenglish.in_app_billing.BillingService;
import com.bridevio.nativeenglish.in_app_billing.Consts;
import com.bridevio.nativeenglish.in_app_billing.PurchaseObserver;
import com.bridevio.nativeenglish.in_app_billing.ResponseHandler;
import com.bridevio.nativeenglish.parsers.SignInParser;
import com.bridevio.nativeenglish.parsers.SignupParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Login Activity class to get user authenticated by the server
 * 
 */
public class LoginActivity extends BaseActivity {
	/**
	 * The inflated login layout; every form view is looked up inside it rather than in the
	 * activity's root view.
	 */
	private RelativeLayout llMiddleContent;
	private CheckBox cbRemember;
	/**
	 * Captured at click time and reused later by the offline check, `Login.onPostExecute`, logout
	 * and the expired branch, so these hold the last submitted values, not the current field text.
	 */
	private String strUname, strPwd;
	EditText edttxtUname, edttxtUpwd;
	private TextView tvForgotPwd;
	private TextView tvJoinUs;
	private ImageView ivLogIn;
	public AlertDialog alertLogin;
	AlertDialog.Builder builderLogin;
	LayoutInflater inflater;
	/**
	 * Filled on the UI thread just before `Login` starts, then read by its background thread.
	 */
	private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	public HttpResponse jsonResponse;
	/**
	 * Holds only the username, added in the expired-account branch; `ValidateforYear` posts
	 * whatever it holds when a purchase completes.
	 */
	private List<NameValuePair> valForYearPairs = new ArrayList<NameValuePair>();
	SignInParser signInPrser;

	SubscriptionPurchaseObserver objSubscriptionPurchaseObserver;
	private BillingService mBillingService = null;
	private String signedData;
	private String signature;
	private Handler mHandler;
	/**
	 * Becomes true only through the observer's `onBillingSupported(true)` callback, and decides
	 * whether the expired-account dialog gets a Continue button.
	 */
	private boolean isPurchaseEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set the visibility of Signin image to gone
		ivSignIn.setVisibility(View.GONE);
		inflater = getLayoutInflater();
		llMiddleContent = (RelativeLayout) inflater.inflate(R.layout.login,
				null);
		llMiddle.addView(llMiddleContent, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		/* preparation to use In-app purchase */
		mHandler = new Handler();
		// The handler is created on the UI thread, so the observer's callbacks can run there;
		// `onStart` and `onStop` register and unregister the same observer.
		objSubscriptionPurchaseObserver = new SubscriptionPurchaseObserver(
				mHandler);

		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(objSubscriptionPurchaseObserver);

		// A false result shows a dialog at once, but it does not set `isPurchaseEnabled`; only the
		// callback does that.
		if (!mBillingService.checkBillingSupported()) {
			showDialog("Billing not supported, can not make purchases.");
		}
		// One dialog reused for every non-success reply; each reply overwrites its title, message
		// and buttons before showing it.
		alertLogin = new AlertDialog.Builder(this).create();
		builderLogin = new AlertDialog.Builder(this);

		edttxtUname = (EditText) llMiddleContent.findViewById(R.id.edttxtUname);
		edttxtUpwd = (EditText) llMiddleContent.findViewById(R.id.edttxtUpwd);
		cbRemember = (CheckBox) llMiddleContent.findViewById(R.id.cbRemember);
		ivLogIn = (ImageView) llMiddleContent.findViewById(R.id.ivLogIn);
		tvJoinUs = (TextView) llMiddleContent.findViewById(R.id.tvJoinUs);

		// `isRemembered`, `uname` and `upwd` are not declared in this class; when set, the form is
		// prefilled and the box is checked, so unchecking it before the next login clears the
		// stored password.
		if (isRemembered) {
			edttxtUname.setText(uname);
			edttxtUpwd.setText(upwd);
			cbRemember.setChecked(true);
		}
		ivLogIn.setOnClickListener(click);
	}

	/**
	 * Click event for the views
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Views are matched by identity, so only a click on the login image does anything.
			if (v == ivLogIn) {
				strUname = edttxtUname.getText().toString();
				strPwd = edttxtUpwd.getText().toString();
				// Only a truly empty string is caught; a password of two spaces has length 2 and
				// is sent to the server.
				if (strUname.equalsIgnoreCase("")
						|| strPwd.equalsIgnoreCase("")) {
					alert.setMessage("Empty Field.");
					alert.show();
				} else {
					/* Checking the internet connection */
					if (checkInternetConnection()) {
						// Cleared first so that a second click sends exactly two pairs instead of
						// four.
						nameValuePairs.clear();
						nameValuePairs.add(new BasicNameValuePair("uname",
								strUname));
						nameValuePairs.add(new BasicNameValuePair("pass",
								strPwd));
						// A new task for every click, because an `AsyncTask` instance can be
						// executed only once.
						Login login = new Login(LoginActivity.this);
						login.execute();
					} else {
						builderLogin.setTitle("Network Error");
						builderLogin.setMessage("Network not available");
						builderLogin.setPositiveButton("Offline Mode",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Offline, the stored login flag and session are read, and
										// then the typed credentials must equal the remembered
										// `uname` and `upwd` exactly; "Amy" against a stored "amy"
										// is rejected because `equals` is case-sensitive.
										chinaPref = getSharedPreferences(
												"ChinaPrefFile", Context.MODE_PRIVATE);
										oflinemode = chinaPref.getBoolean(
												"login", false);
										session = chinaPref.getString(
												"session", "");
										// offline, only the remembered login can be checked
										if (!strUname.equals(uname) || !strPwd.equals(upwd)) {
											alert.setMessage("Offline mode needs a remembered login.");
											alert.show();
											return;
										}
										// Both flags are committed before `DashBoard` starts, each
										// through its own editor.
										getSharedPreferences("ChinaPrefFile",
												Context.MODE_PRIVATE).edit()
												.putBoolean("ofline", true)
												.commit();
										getSharedPreferences("ChinaPrefFile",
												Context.MODE_PRIVATE).edit()
												.putBoolean("login", true)
												.commit();
										Intent iLogin = new Intent(
												LoginActivity.this,
												DashBoard.class);
										// This is the same extra as the online success path, so
										// the "ofline" preference is the only mark of offline mode
										// that this code writes.
										iLogin.putExtra("Session", "yes");
										startActivity(iLogin);
										// Finishing removes the login screen from the back stack.
										finish();
										dialog.dismiss();
									}
								});

						builderLogin.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builderLogin.show();
					}
				}
			}
		}
	};

	/**
	 * Class to get the user authenticated by server side.
	 */
	private class Login extends AsyncTask<Void, Void, Void> {

		public Login(Context c) {
			context = c;
		}

		private final Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set the progress dialog
			prgrssDialog = ProgressDialog.show(LoginActivity.this, "",
					"Loading...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Posting the data to server
			AppConstants.vecStrResultSignIN = null; // no earlier login's answer
			// The result was nulled just before this post, so if parsing fills nothing,
			// `onPostExecute` sees null and shows no dialog at all.
			jsonResponse = Posturl.postData(
					"http://www.languageapp.example/checkememberlogin.php",
					nameValuePairs);
			signInPrser = new SignInParser(LoginActivity.this, jsonResponse);

			return null;

		}

		@Override
		protected void onPostExecute(Void returnCode) {
			super.onPostExecute(returnCode);
			// close progress dialog
			prgrssDialog.dismiss();
			// When the result is null or empty, only the progress dialog closes and the user gets
			// no message.
			if ((AppConstants.vecStrResultSignIN != null)
					&& (AppConstants.vecStrResultSignIN.size() > 0)) {
				// Replies are compared exactly and in order; any text matching none of the three
				// known replies falls to the wrong-password branch.
				if (AppConstants.vecStrResultSignIN.get(0).Result
						.equals("Authenticated")) {
					// reading the stored login state
					chinaPref = getSharedPreferences("ChinaPrefFile",
							Context.MODE_PRIVATE);
					// The old login state is read before it is overwritten below.
					isLoggedIn = chinaPref.getBoolean("login", false);
					session = chinaPref.getString("session", "");
					// Each key is written with its own editor and a synchronous `commit`, so every
					// value is stored before the dialog appears.
					getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
							.edit().putString("username", strUname).commit();
					getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
							.edit()
							.putString("session",
									AppConstants.vecStrResultSignIN.get(0).Session)
							.commit();
					getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
							.edit().putBoolean("login", true).commit();
					// A checked box stores the plain password under "userpwd"; an unchecked box
					// clears it and the remember flag.
					if (cbRemember.isChecked()) {
						getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
								.edit().putBoolean("remember", true).commit();
						getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
								.edit().putString("userpwd", strPwd).commit();
					} else {
						getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
								.edit().putBoolean("remember", false)
								.commit();
						getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
								.edit().putString("userpwd", "").commit();
					}
					// `builderLogin` is shared with the offline dialog; setting the buttons again
					// replaces the handlers set there.
					builderLogin.setTitle("Server Replies");
					builderLogin.setMessage("Login Successful!");
					builderLogin.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/*
									 * Starting the intent to continue with
									 * Dashboard activity
									 */
									Intent iLogin = new Intent(
											LoginActivity.this, DashBoard.class);
									iLogin.putExtra("Session", "yes");
									startActivity(iLogin);
									finish();
									dialog.dismiss();
								}
							});
					// Cancel logs out immediately. It posts the username and the new session on a
					// plain thread whose response goes into `basejsonResponse` and is never
					// awaited, then resets the preferences whatever the server replies.
					builderLogin.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// code to do Logout operation
									final List<NameValuePair> basenameValuePairs = new ArrayList<NameValuePair>();
									basenameValuePairs.add(new BasicNameValuePair(
											"uname", strUname));
									basenameValuePairs
											.add(new BasicNameValuePair("session",
													AppConstants.vecStrResultSignIN
															.get(0).Session));
									// the request runs off the UI thread
									new Thread() {
										public void run() {
											basejsonResponse = Posturl
													.postData(
															"http://www.languageapp.example/ememberlogout.php",
															basenameValuePairs);
										}
									}.start();
									// reset the values of preferences
									getSharedPreferences("ChinaPrefFile",
											Context.MODE_PRIVATE).edit()
											.putString("username", "").commit();
									// The remember flag is reset only when the box is checked;
									// "userpwd" is left as it was.
									if (cbRemember.isChecked()) {
										getSharedPreferences("ChinaPrefFile",
												Context.MODE_PRIVATE).edit()
												.putBoolean("remember", false)
												.commit();
									}
									getSharedPreferences("ChinaPrefFile",
											Context.MODE_PRIVATE).edit()
											.putString("session", "").commit();
									getSharedPreferences("ChinaPrefFile",
											Context.MODE_PRIVATE).edit()
											.putBoolean("login", false)
											.commit();
									dialog.dismiss();
								}
							});
					builderLogin.show();
				} else if (AppConstants.vecStrResultSignIN.get(0).Result
						.equals("User/session missing")) {
					alertLogin.setTitle("Server Replies");
					alertLogin.setMessage("User/session missing");
					alertLogin.setButton("Ok",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alert.dismiss();
								}
							});

					alertLogin.show();
				} else if (AppConstants.vecStrResultSignIN.get(0).Result
						.equals("User account expired")) {
					// The username is stored even though the login failed, and `valForYearPairs`
					// is filled so that a later purchase can activate this account.
					getSharedPreferences("ChinaPrefFile", Context.MODE_PRIVATE)
							.edit().putString("username", strUname).commit();
					valForYearPairs.clear();
					valForYearPairs.add(new BasicNameValuePair("uname",
							strUname));
					alertLogin.setTitle("Server Replies");
					alertLogin
							.setMessage("Yout account has been expired, to continue pay again");
					// Without billing support there is no Continue button, so the user can only
					// cancel.
					if (isPurchaseEnabled) {
						alertLogin.setButton("Continue",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// A false return means the request could not be sent; on
										// success the outcome arrives later through
										// `onRequestPurchaseResponse` and `onPurchaseStateChange`.
										if (!mBillingService.requestPurchase(
												"001", null)) {
											showDialog("Can not make purchases.");
										}

									}
								});
					}
					alertLogin.setButton2("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alert.dismiss();
								}
							});
					alertLogin.show();
				} else {
					// This branch covers every reply not handled above, including an unexpected
					// one.
					alertLogin.setTitle("Server Replies");
					alertLogin.setMessage("Wrong username/password");
					alertLogin.setButton("Ok",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alert.dismiss();
								}
							});

					alertLogin.show();
				}
			}
		}
	}

	/**
	 * Receives billing callbacks through `ResponseHandler`, and while registered it bridges the
	 * purchase result to the activation request.
	 */
	private class SubscriptionPurchaseObserver extends PurchaseObserver {
		public SubscriptionPurchaseObserver(Handler handler) {
			super(LoginActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Only a supported result enables purchasing; an unsupported one shows a dialog and
			// leaves the flag false.
			if (supported) {
				isPurchaseEnabled = true;
			} else {
				showDialog("Billing not supported, can not make purchases.");
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String strSignedData, String strSignature) {
			// Only a purchased state starts `ValidateforYear`; the signed data and signature are
			// stored after the task starts, and only for that state.
			if (Consts.PurchaseState.PURCHASED == purchaseState) {
				if (purchaseState.equals(Consts.PurchaseState.PURCHASED)) {
					ValidateforYear valyear = new ValidateforYear(
							LoginActivity.this);
					valyear.execute();

				} else if (purchaseState
						.equals(Consts.PurchaseState.CANCELED)) {
				} else if (purchaseState
						.equals(Consts.PurchaseState.REFUNDED)) {
				}

				LoginActivity.this.signedData = strSignedData;
				LoginActivity.this.signature = strSignature;

			}

		}

		@Override
		public void onRequestPurchaseResponse(
				BillingService.RequestPurchase request,
				com.bridevio.nativeenglish.in_app_billing.Consts.ResponseCode responseCode) {
			// These responses are only passed to `print` and change no state.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {

				print("InappPurchaseActivity",
						"Purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {

				print("InappPurchaseActivity", "user canceled purchase");
			} else {

				print("InappPurchaseActivity", "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request,
				com.bridevio.nativeenglish.in_app_billing.Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {

				print("InappPurchaseActivity",
						"completed RestoreTransactions request");
			} else {

				print("InappPurchaseActivity", "RestoreTransactions error: "
						+ responseCode);
			}
		}
	}

	/**
	 * Builds a fresh dialog on each call, so it never disturbs `alertLogin` or `builderLogin`; its
	 * single button just dismisses it.
	 */
	public void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(msg);

		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	public static void print(String TAG, String message) {
	}

	public boolean mailValidator(String strEmail) {

		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(strEmail);
		return matcher.matches();

	}

	/**
	 * Registering here and unregistering in `onStop` means billing callbacks reach the observer
	 * only while the activity is visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mBillingService != null) {
			ResponseHandler.register(objSubscriptionPurchaseObserver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBillingService != null) {
			ResponseHandler.unregister(objSubscriptionPurchaseObserver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called without a null check, unlike `onStart` and `onStop`; the service is assigned in
		// `onCreate`.
		mBillingService.unbind();
	}

	/**
	 * Posts the username from `valForYearPairs` after a completed purchase and reports the parsed
	 * reply.
	 */
	private class ValidateforYear extends AsyncTask<Void, Void, Void> {

		public ValidateforYear(Context c) {
			context = c;
		}

		private final Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set the progress dialog
			prgrssDialog = ProgressDialog.show(LoginActivity.this, "",
					"Loading...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Posting the data to server
			AppConstants.vecStrResultSignUP = null; // no earlier answer
			// The earlier result is nulled before the post, so a reply that parses to nothing
			// produces no dialog.
			jsonResponse = Posturl.postData(
					"http://www.languageapp.example/activate.php", valForYearPairs);
			new SignupParser(LoginActivity.this, jsonResponse);
			return null;

		}

		@Override
		protected void onPostExecute(Void returnCode) {
			super.onPostExecute(returnCode);
			// close progress dialog
			prgrssDialog.dismiss();

			// A first entry equal to the already-registered text shows that message; any other
			// non-empty entry shows success, and an empty entry shows nothing.
			if ((AppConstants.vecStrResultSignUP != null)
					&& (AppConstants.vecStrResultSignUP.size() > 0)) {
				// checking whether the user is already registered or not
				if (AppConstants.vecStrResultSignUP.get(0).equals(
						"Username or Email already registered")) {
					alert.setTitle("Server Replies");
					alert.setMessage("Username or Email already registered!");
					alert.show();
				} else if (!AppConstants.vecStrResultSignUP.get(0).equals("")) {
					alert.setTitle("Server Replies");
					alert.setMessage("Success! Membership creation succeeded.");
					alert.show();
				}
			}
		}
	}
}
