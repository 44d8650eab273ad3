package com.bridevio.nativeenglish.common;

import android.util.Log;

import java.net.ProxySelector;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * Posts form fields to a server. The request is routed by the system ProxySelector, so the
 * http.proxyHost / http.proxyPort settings reach it.
 */
public class Posturl {

	/**
	 * Returns the server's response, or null when the request fails.
	 */
	public static HttpResponse postData(String url, List<NameValuePair> nameValuePairs) {
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setRoutePlanner(new ProxySelectorRoutePlanner(
					httpclient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			return httpclient.execute(httppost);
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
			return null;
		}
	}
}
