/*
 * Parses a sign-out response exactly like the sign-in parser and writes the result into the same
 * AppConstants.vecStrResultSignIN vector, replacing what sign-in stored there.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.util.Log;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.objects.SignInDataObjects;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignoutParser {

	SignInDataObjects signinDO;

	Context mContext;

	public SignoutParser(Context context, HttpResponse httpResp) {
		mContext = context;
		JSONArray signInArr = JSONfunctions
				.getJSONfromResponseWithoutName(httpResp);

		Log.e("signInArr.length()", signInArr.length() + "");

		try {
			// With an empty array this throws before the vector is replaced, so the earlier
			// sign-in result remains.
			JSONObject e = signInArr.getJSONObject(0);
			AppConstants.vecStrResultSignIN = new Vector<SignInDataObjects>();
			signinDO = new SignInDataObjects();
			signinDO.Result = e.getString("Result");
			// Only an "Authenticated" result, compared ignoring case, also reads Session; any
			// other result keeps Session as "" and is still added.
			if (signinDO.Result.equalsIgnoreCase("Authenticated")) {
				signinDO.Session = e.getString("Session");
				Log.e("Result", " " + signinDO.Result);
				AppConstants.vecStrResultSignIN.add(signinDO);
			} else {
				AppConstants.vecStrResultSignIN.add(signinDO);
			}

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

}
