package com.bridevio.nativeenglish.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Reads a server's reply, a JSON array without a name, into a JSONArray. A failed request or a
 * body that is no array gives an empty JSONArray.
 */
public class JSONfunctions {

	public static JSONArray getJSONfromURLWithoutName(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return new JSONArray(new String(is.readAllBytes(), "UTF-8"));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e("log_tag", "Error reading " + url + " " + e.toString());
			return new JSONArray();
		}
	}

	public static JSONArray getJSONfromResponseWithoutName(HttpResponse response) {
		try {
			return new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
			return new JSONArray();
		}
	}
}
