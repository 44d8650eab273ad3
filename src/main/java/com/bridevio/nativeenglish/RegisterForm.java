/*
 * Collects a new member's details, checks the user name against a shared list on a worker thread,
 * then starts an in-app purchase and posts the registration to the server only after the billing
 * observer reports the item as purchased. The click listener fills nameValuePairs, which Register
 * later sends, so the values sent are those present at click time. unameTaken is written by the
 * worker thread and read in its runOnUiThread callback. The observer is registered in
 * initializeController and onStart and unregistered in onStop.
 */
package com.bridevio.nativeenglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.common.Posturl;
import com.bridevio.nativeenglish.in_app_billing.BillingService;
import com.bridevio.nativeenglish.in_app_billing.Consts;
import com.bridevio.nativeenglish.in_app_billing.PurchaseObserver;
import com.bridevio.nativeenglish.in_app_billing.ResponseHandler;
import com.bridevio.nativeenglish.parsers.SignupParser;
import com.bridevio.nativeenglish.parsers.UserIdParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterForm extends BaseActivity {

	//---- objects of class
	SignupParser signUpPrser;

	private String signature;
	private String signedData;
	private BillingService mBillingService;
	private Handler mHandler;
	/**
	 * Created once and reused for every register and unregister call, so onStop removes the same
	 * instance that onStart adds.
	 */
	SubscriptionPurchaseObserver objSubscriptionPurchaseObserver;

	//--- objects of class
	public HttpResponse jsonResponse;

	//---- Values to string
	String strFname;
	String strLname;
	String strEmail;
	String strUname;
	String strUpwd;
	String strConfirmUpwd;

	//---- Objects of Layout
	LayoutInflater inflater;
	RelativeLayout llMiddleContent;
	Button btnRegster;
	EditText edttxtFname;
	EditText edttxtLname;
	EditText edttxtEmail;
	EditText edttxtUname;
	EditText edttxtUpwd;
	EditText edttxtConfirmUpwd;
	/**
	 * Rebuilt on each valid click and read later by Register's background work.
	 */
	private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	// 1 = user name already taken, 0 = user name free
	int unameTaken = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		llBottom.setVisibility(View.GONE);
		inflater = getLayoutInflater();
		llMiddleContent = (RelativeLayout)inflater.inflate(
				R.layout.register, null);
		// Must run before initializeController, whose findViewById calls look up views inside this
		// inflated form.
		llMiddle.addView(llMiddleContent,new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		initializeController();

		btnRegster.setOnClickListener(click);
	}
	/**
	 * Funtion to initialise controllers defined in view of register screen class
	 */
	private void initializeController() 
	{
		edttxtFname = (EditText)findViewById(R.id.edttxtFname);
		edttxtLname = (EditText)findViewById(R.id.edttxtLname);
		edttxtEmail = (EditText)findViewById(R.id.edttxtEmail);
		edttxtUname = (EditText)findViewById(R.id.edttxtUname);
		edttxtUpwd = (EditText)findViewById(R.id.edttxtUpwd);
		edttxtConfirmUpwd = (EditText)findViewById(R.id.edttxtConfirmUpwd);
		btnRegster = (Button)findViewById(R.id.btnRegister);

		// Created on the UI thread here, so anything the observer posts through it runs where
		// views may be touched.
		mHandler = new Handler();
		objSubscriptionPurchaseObserver = new SubscriptionPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		// The context is set before checkBillingSupported and any purchase request use the
		// service.
		mBillingService.setContext(this);

		// Registered before the support check and any purchase request, so the observer is in
		// place when billing responses are dispatched.
		ResponseHandler.register(objSubscriptionPurchaseObserver);

		if (!mBillingService.checkBillingSupported()) 
		{
			showDialog("Billing not supported, can not make purchases.");
		}
	}

	/**
	 * Alert box to show Message
	 * @param msg - msg to be show
	 */
	public void showDialog(String msg) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);

		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	} 

	/**
	 * Click listener of the register button
	 */
	View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) 
		{
			if(v == btnRegster)
			{
				strFname = edttxtFname.getText().toString();
				strLname = edttxtLname.getText().toString();
				strEmail = edttxtEmail.getText().toString();
				strUname = edttxtUname.getText().toString();
				strUpwd = edttxtUpwd.getText().toString();
				strConfirmUpwd = edttxtConfirmUpwd.getText().toString();
				Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
				Matcher m = p.matcher(strEmail);
				boolean emailcheck =  m.matches();

				// Checks run in order, so only the first failing rule's message is shown; a field
				// holding only spaces counts as filled.
				if(!(strFname.equalsIgnoreCase("")) && !(strLname.equalsIgnoreCase("")) && 
						!(strEmail.equalsIgnoreCase("")) && !(strUname.equalsIgnoreCase("")) &&
						!(strUpwd.equalsIgnoreCase("")) && !(strConfirmUpwd.equalsIgnoreCase("")))
				{
					if(emailcheck)
					{
						if(strUpwd.equals(strConfirmUpwd))
						{
							// Cleared first so a repeated click does not append a second copy of
							// each field.
							nameValuePairs.clear();
							nameValuePairs.add(new BasicNameValuePair("fname",strFname));
							nameValuePairs.add(new BasicNameValuePair("lname",strLname));
							nameValuePairs.add(new BasicNameValuePair("email",strEmail));
							nameValuePairs.add(new BasicNameValuePair("uname",strUname));
							nameValuePairs.add(new BasicNameValuePair("pass",strUpwd));



							// Without a connection no thread is started and no purchase is
							// attempted.
							if(checkInternetConnection())
							{
								prgrssDialog = ProgressDialog.show(RegisterForm.this, "", "Loading...");
								// Runs off the UI thread; the parser is built with the
								// member-count URL before the loop reads
								// AppConstants.vecStrUNameList.
								Thread checkUpdate = new Thread(){
									public void run(){
										UserIdParser userIdparser = new UserIdParser(RegisterForm.this, "http://www.app-host.example/countmembers.php");
										// Compares case-sensitively and stops at the first match:
										// with names "amy","bob" and input "bob", i=0 sets 0, then
										// i=1 sets 1 and breaks; input "cat" ends at 0.
										for(int i=0;i<AppConstants.vecStrUNameList.size();i++){
											if(strUname.equals(AppConstants.vecStrUNameList.get(i).strUName))
											{
												unameTaken=1;
												break;
											}
											else unameTaken=0;
										}
										// Dialogs and the purchase request must be started from
										// the UI thread, so the result is handed back here.
										runOnUiThread(new Runnable() {
											public void run() {							
												if(prgrssDialog != null && prgrssDialog.isShowing()) {
													prgrssDialog.dismiss();
												}			
												if(unameTaken == 1)
													showDialog("UserName already Exist");
												else if(unameTaken == 0)
													VipMembership();
											}
										});

									}
								};
								checkUpdate.start();


							}
							else
							{
								RegisterForm.this.alert.setTitle("Network error");
								RegisterForm.this.alert.setMessage("Internet not available!");
								RegisterForm.this.alert.show();
							}
						}
						else
						{
							RegisterForm.this.alert.setMessage("Enter same password in both fields");
							RegisterForm.this.alert.show();
						}
					}
					else
					{
						RegisterForm.this.alert.setMessage("Invalid Email ID"); 
						RegisterForm.this.alert.show();
					}
				}
				else
				{
					RegisterForm.this.alert.setMessage("Please fill all the details"); 
					RegisterForm.this.alert.show();
				}
			}
		}
	};

	public void VipMembership(){

		
		// "001" is the item requested; a false return means the request was not sent, while a sent
		// request continues asynchronously in SubscriptionPurchaseObserver.
		if (!mBillingService.requestPurchase("001", null)) 
		{
			showDialog("Can not make purchases.");
		}
	}
	private class Register extends AsyncTask<Void, Void, Void> 
	{
		private final Context context;
		public Register(Context c)
		{
			this.context = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prgrssDialog = ProgressDialog.show(RegisterForm.this, "", "Loading...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Cleared so onPostExecute only sees a result produced by this run.
			AppConstants.vecStrResultSignUP = null; // no earlier answer
			// Sends the fields gathered on the last valid click.
			jsonResponse = Posturl.postData("http://www.app-host.example/ememberreg.php", nameValuePairs);
			signUpPrser =  new SignupParser(RegisterForm.this, jsonResponse);
			return null;
		}      

		@Override
		protected void onPostExecute(Void returnCode) {
			super.onPostExecute(returnCode);
			// Closes the dialog opened in onPreExecute.
			prgrssDialog.dismiss();
			// A null or empty result shows no message.
			if(AppConstants.vecStrResultSignUP!=null && AppConstants.vecStrResultSignUP.size()>0)
			{

				// The first entry is matched exactly; an empty string shows nothing and any other
				// text is treated as success.
				if(AppConstants.vecStrResultSignUP.get(0).equals("Username or Email already registered"))
				{
					RegisterForm.this.alert.setTitle("Server Replies");
					RegisterForm.this.alert.setMessage("Username or Email already registered!");
					RegisterForm.this.alert.show();
				}
				else if(AppConstants.vecStrResultSignUP.get(0).equals(""))
				{
				}
				else
				{
					RegisterForm.this.alert.setTitle("Server Replies");
					RegisterForm.this.alert.setMessage("Success! Membership creation succeeded.");
					RegisterForm.this.alert.show();
				}

			}

		}
	}
	/**
	 * purchase observer 
	 */
	private class SubscriptionPurchaseObserver extends PurchaseObserver 
	{
		public SubscriptionPurchaseObserver(Handler handler) 
		{
			// Passes this activity and the UI-thread handler to the base observer.
			super(RegisterForm.this, handler);
		}  
		/**
		 * billing supported method
		 * 
		 * @param supported - supported
		 */
		@Override
		public void onBillingSupported(boolean supported) 
		{
			// Enables the register button once billing is confirmed as supported.
			if (supported)
			{
				btnRegster.setEnabled(true);
			} 
			else 
			{
				showDialog("Billing not supported, can not make purchases.");
			}
		}    
		/**
		 * Method used to check purchase States
		 * @param purchaseState - purchase state to check
		 * @param strSignedData - signed data which have response of purchase call
		 * @param strSignature - string signature
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,String strSignedData, String strSignature)
		{
			// Only a PURCHASED state starts Register, so the server registration happens after
			// payment; the signed data and signature are kept only for that state.
			if (Consts.PurchaseState.PURCHASED == purchaseState)
			{
				if (purchaseState.equals(Consts.PurchaseState.PURCHASED))
				{			
					//Calling for Registration
					Register reg = new Register(RegisterForm.this);
					reg.execute();

				}
				else if (purchaseState.equals(Consts.PurchaseState.CANCELED)) 
				{

				}
				else if (purchaseState.equals(Consts.PurchaseState.REFUNDED)) 
				{

				}
				signedData = strSignedData;
				signature = strSignature;
			}
		}    
		/**
		 * Method to check response of api 
		 * @param request - RequestPurchase request request
		 * @param responseCode - responseCode to be checked
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
		{
			// Outcomes are only logged; the user sees nothing here.
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				print("InappPurchaseActivity", "Purchase was successfully sent to server");    
			} 
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
			{
				print("InappPurchaseActivity", "user canceled purchase");       
			} 
			else 
			{
				print("InappPurchaseActivity", "purchase failed");        
			}
		}    
		/**
		 * Method to Check restore transactions
		 * @param request - RestoreTransactions request for request restore purchases
		 * @param responseCode - responseCode to be checked
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,Consts.ResponseCode responseCode) 
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				print("InappPurchaseActivity", "completed RestoreTransactions request");
			} 
			else 
			{
				print("InappPurchaseActivity", "RestoreTransactions error: " + responseCode);
			}
		}  
	}
	/**
	 * Method used to print messages
	 */
	public static void print(String title, String message) 
	{
		// For example, print("A", "b") writes "A: b" to standard output.
		System.out.println(title + ": " + message);
	} 
	@Override
	protected void onStart() {
		super.onStart();
		// Null only if initializeController has not run.
		if (mBillingService != null)
		{
			ResponseHandler.register(this.objSubscriptionPurchaseObserver);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stops this activity's observer from receiving billing responses while it is not visible.
		if (mBillingService != null)
			ResponseHandler.unregister(this.objSubscriptionPurchaseObserver);
	}	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Releases the billing service when the activity is destroyed.
		mBillingService.unbind();
	}	
}
