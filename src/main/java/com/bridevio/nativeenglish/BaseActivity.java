/*
 * Base screen for the app's activities: it sets a shared layout with a middle container, a bottom
 * bar and sign-in, sign-up and sign-out buttons, and loads the stored login state from
 * SharedPreferences into public fields. Subclasses must call super.onCreate first, then read those
 * fields and fill llMiddle. Sign-in and sign-up open other screens. Sign-out either posts the
 * username and session to the server in a background task, or, in offline mode, clears the stored
 * values locally; both paths end on DashBoard.
 */
package com.bridevio.nativeenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bridevio.nativeenglish.common.Posturl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseActivity extends Activity
{
	/**
	 * llMiddle is the container subclasses fill with their own content; llBottom is the bottom
	 * bar, shown from the start.
	 */
	public RelativeLayout llMiddle,llBottom;
	public ImageView ivSignIn,ivSignUp,ivSignOut;
	public AlertDialog alert,alertLogout;
	public ProgressDialog prgrssDialog;

	/**
	 * Every read and write in this class uses this file name and these keys, so renaming one makes
	 * already stored values unreachable.
	 */
	public final String PREFS_NAME = "ChinaPrefFile";
	public final String PREF_SESSION="session";
	public final String PREF_ISLOGGEDIN="login";
	public final String PREF_ISREMEMBER="remember";
	public final String PREF_UNAME = "username";
	public final String PREF_UPWD = "userpwd";
	public final String PREF_OFLNMD = "ofline";
	public SharedPreferences chinaPref;
	/**
	 * Copies of the stored login state read once in onCreate; the sign-out paths update both the
	 * preferences and some of these fields.
	 */
	public boolean isLoggedIn,isRemembered,oflinemode;
	public String session,uname,upwd;
	public HttpResponse basejsonResponse;
	/**
	 * Form fields for the logout POST, added in the sign-out click just before the task runs.
	 */
	private List<NameValuePair> basenameValuePairs = new ArrayList<NameValuePair>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);

		// These lookups only work after setContentView, which is why subclasses must call
		// super.onCreate before using the views.
		llMiddle = (RelativeLayout) this.findViewById(R.id.llMiddle);
		ivSignIn=(ImageView)this.findViewById(R.id.ivSignIn);
		ivSignIn.setOnClickListener(baseclick);
		ivSignUp=(ImageView)this.findViewById(R.id.ivSignUp);
		ivSignUp.setOnClickListener(baseclick);
		ivSignOut=(ImageView)this.findViewById(R.id.ivSignOut);
		ivSignOut.setOnClickListener(baseclick);

		llBottom = (RelativeLayout) this.findViewById(R.id.llBottom);
		
		// Default button state is sign-in shown and sign-out hidden; DashBoard overrides it from
		// isLoggedIn.
		ivSignIn.setVisibility(View.VISIBLE);
		llBottom.setVisibility(View.VISIBLE);
		ivSignOut.setVisibility(View.GONE);
		
		// Missing keys default to empty strings or false, so a fresh install reads as logged out
		// and online.
		chinaPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		uname = chinaPref.getString(PREF_UNAME, "");
		upwd=chinaPref.getString(PREF_UPWD, "");
		session = chinaPref.getString(PREF_SESSION, "");
		oflinemode=chinaPref.getBoolean(PREF_OFLNMD, false);
		isLoggedIn = chinaPref.getBoolean(PREF_ISLOGGEDIN, false);
		isRemembered=chinaPref.getBoolean(PREF_ISREMEMBER, false);
		// alert is a general message dialog whose OK only dismisses it; alertLogout gets its
		// button later in onPostExecute.
		alert = new AlertDialog.Builder(this).create();
		alertLogout = new AlertDialog.Builder(this).create();
		alertLogout.setCancelable(false);
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				alert.dismiss();  	
			}
		});
	}
	
	View.OnClickListener baseclick=new View.OnClickListener(){

		@Override
		public void onClick(View v)
		{
			// The clicked view is matched by identity against the three button fields.
			if(v==ivSignIn){
				Intent iSignIn=new Intent(BaseActivity.this,LoginActivity.class);
				startActivity(iSignIn);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
			else if(v==ivSignUp){
				Intent iSignUp=new Intent(BaseActivity.this,SignUpActivity.class);
				startActivity(iSignUp);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
			else if(v==ivSignOut){
				// The network logout needs a stored session, a username and online mode; in online
				// mode with either value empty, the tap does nothing.
				if(!session.equals("") && !uname.equals("") && oflinemode==false){
					if(checkInternetConnection()){
						basenameValuePairs.add(new BasicNameValuePair("uname", uname));
						basenameValuePairs.add(new BasicNameValuePair("session", session));
						Logout logout=new Logout(BaseActivity.this);
						logout.execute(); 
					}
					else{
						alert.setTitle("Network error");
						alert.setMessage("Internet not available");
						alert.show();
					}
				}
				else if(oflinemode==true){
					// Offline login: clear the stored session locally without contacting the server
					getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_UNAME, "").commit();
					getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_SESSION, "").commit();
					getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_ISLOGGEDIN, false).commit();
					getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_OFLNMD, false).commit();
					isLoggedIn=false;
					oflinemode=false;
					Intent iLogout=new Intent(BaseActivity.this,DashBoard.class);
					iLogout.putExtra("Session", "");
					startActivity(iLogout);
					finish();
				}
			}
		}
	};

	public boolean checkInternetConnection()
	{
		// Check Connectivity Manager to get the network status
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns true only when an active network exists and reports both available and
		// connected; no active network gives false.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	

	/**
	 * Logout runs in three steps: a progress dialog on the UI thread, then the POST and preference
	 * clearing on a worker thread, then a result dialog back on the UI thread.
	 */
	private class Logout extends AsyncTask<Void,Void,Void> {

		private final Context context;

		public Logout(Context c)
		{
			context = c;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			prgrssDialog = ProgressDialog.show(BaseActivity.this, "", "Loading...");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			 // The response is kept in a field so onPostExecute can choose the dialog text; a null
			 // response is treated as a network failure.
			 basejsonResponse = Posturl.postData("http://www.lessons.example/ememberlogout.php", basenameValuePairs);
				// The username is cleared only when "remember" is off, so it can be filled in
				// again at the next login; the session and login flag are cleared whatever the
				// server returned.
				if(!isRemembered){
					getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_UNAME, "").commit();
				}
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_SESSION, "").commit();
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_ISLOGGEDIN, false).commit();
				isLoggedIn=false;
			return null;
		}
		@Override
		protected void onPostExecute(Void returnCode)
		{
			super.onPostExecute(returnCode);
			// The progress dialog is closed before the result dialog is shown.
			prgrssDialog.dismiss();
			// no reply: the server may still hold the session
			alertLogout.setTitle(basejsonResponse != null ? "Server Replies" : "Network error");
			alertLogout.setMessage(basejsonResponse != null ? "Logout Successful" : "Internet not available");
			alertLogout.setButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens DashBoard with an empty "Session" extra and finishes this screen, so
					// Back does not return to the logged-in view.
					Intent iLogout=new Intent(BaseActivity.this,DashBoard.class);
					iLogout.putExtra("Session", "");
					startActivity(iLogout);
					finish();
					alertLogout.dismiss();
				}
			});

			alertLogout.show();  	
		}
	}	
} // class
