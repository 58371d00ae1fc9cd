/*
 * Shared helpers for the payment flow: reading keys from the bundled config asset, storing values
 * in private preferences, posting form data over HTTP, and reading the server's single-entry JSON
 * replies. The prepay check extracts a 32-character payload, and the consume check decides whether
 * a purchase may be consumed. Both checks treat the reply's first JSON key as a numeric status.
 */
package com.lk.sdk.gp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	private static String TAG = "LK_Platform";

	private static AlertDialog dialog = null;

	/**
	 * Connection timeout in milliseconds for every post; it bounds only connecting, not reading
	 * the response.
	 */
	public static final int CONNECTIONTIMEOUT = 10000;

	// Preferences that hold the stored PL account (passportName, password in Base64)
	public static final String PREF_NAME = "lk_account";

	/**
	 * Opens and parses lk_config.cfg from assets on every call, and returns null when the key is
	 * absent or reading fails for any reason.
	 */
	public static String getProperties(Context c,String key){
		 String value = null;
		 Properties props = new Properties();
		 try{
		  AssetManager assetManager = c.getAssets();
		  InputStream is = assetManager.open("lk_config.cfg");
          props.load(is);
          is.close();
          value = props.getProperty(key);
		 }catch (Exception E){ E.printStackTrace();}
		  return value;
	 }
	
	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * Puts every entry into the lk_account preferences and commits synchronously, so the values
	 * are written when this returns.
	 */
	public static void write2Pref(Context c, Map<String, String> values) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * Sends params as a URL-encoded form body, using a new client per call. Returns the trimmed
	 * body on HTTP 200 and null on any other status; network errors propagate to the caller.
	 */
	public static String postByHttp(String url, Map<String, String> params, String charset) throws Exception {

		HttpParams postParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(postParams, CommonUtils.CONNECTIONTIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(postParams);

		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		Set<String> keySet = params.keySet();
		for (String key : keySet) {
			NameValuePair nameValuePairNew = new BasicNameValuePair(key, params.get(key));
			nameValuePairs.add(nameValuePairNew);
		}

		HttpEntity requestEntity = new UrlEncodedFormEntity(nameValuePairs, charset);
		httpPost.setEntity(requestEntity);

		HttpResponse httpResponse = httpClient.execute(httpPost);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String responseResult = EntityUtils.toString(httpResponse.getEntity()).trim();
			Log.d(TAG,"prepay result = " + responseResult);
			return responseResult;
		}
		return null;
	}

	/**
	 * Returns the Message text only when Status is 1 and the text is exactly 32 characters long,
	 * and null otherwise, including for empty input. Example: {"1":"<32 chars>"} gives those 32
	 * characters, while {"1":"short"} gives null.
	 */
	public static String isPrePayInvalid(String prepayResult) {

		String payLoad = null;
		if(TextUtils.isEmpty(prepayResult)) return payLoad;
		
		Map<String, String> resultMap = parseResponseJson(prepayResult);
		String statusStr = resultMap.get("Status");
		payLoad = resultMap.get("Message");
		// A non-numeric first key makes Integer.valueOf throw NumberFormatException to the caller.
		// Unparsable JSON maps to status 0 and so yields null.
		int resultCode = Integer.valueOf(statusStr);
		if (resultCode == 1 && payLoad != null && payLoad.length() == 32) {
			return payLoad;
		} else {
			return null;
		}
	}

	/**
	 * True when Status is 1 or one of the eight negative codes listed below. False for empty input
	 * and any other status, including the 0 given for unparsable JSON.
	 */
	public static boolean isConsumePayInvalid(String consumeResult) {

		boolean isInvalid = false;
		if(TextUtils.isEmpty(consumeResult)) return isInvalid;

		Map<String, String> resultMap = parseServerResult(consumeResult);
		Log.d(TAG,"resultMap = " + resultMap);
		String statusStr = resultMap.get("Status");
		final int resultCode = Integer.valueOf(statusStr);
		Log.d(TAG,"resultKey = " + resultCode);
		switch (resultCode) {
			case 1:
				isInvalid = true;
				break;
			case -1252:
				isInvalid = true;
				break;
			case -1472:
				isInvalid = true;
				break;
			case -1003:
				isInvalid = true;
				break;
			case -1002:
				isInvalid = true;
				break;
			case -1001:
				isInvalid = true;
				break;
			case -1006:
				isInvalid = true;
				break;
			case -1005:
				isInvalid = true;
				break;
			case -1004:
				isInvalid = true;
				break;
			default:
				break;
		}
		return isInvalid;
	}

	/**
	 * Reads only the first key the JSON iterator yields: the key becomes Status and its string
	 * value becomes Message. Example: {"1":"ok"} gives Status "1" and Message "ok". Invalid JSON
	 * or an empty object falls back to Status "0".
	 */
	private static Map<String, String> parseServerResult(String serverResponse) {

		Map<String, String> map = new HashMap<String, String>(2);
		try {
			JSONObject jsonres = new JSONObject(serverResponse);
			Iterator<String> keys = jsonres.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put("Status", key.trim());
				String value = jsonres.has(key) ? jsonres.getString(key) : "";
				map.put("Message", value);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (map.size() == 0) {
			map.put("Status", "0");
			map.put("Message", "Unkown Reason");
		}

		return map;
	}

	/**
	 * prepay服务器
	 */
	private static Map<String, String> parseResponseJson(String responseJson) {

		// Same single-entry reading as parseServerResult, plus logging of the key and its value;
		// used for the prepay reply.
		Map<String, String> map = new HashMap<String, String>(2);
		try {
			JSONObject jsonres = new JSONObject(responseJson);
			Iterator<String> keys = jsonres.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Log.d(TAG,"keyString = " + key);
				Log.d(TAG,"jsonObject.getString(keyString) = " +jsonres.getString(key));
				map.put("Status", key.trim());
				String value = jsonres.has(key) ? jsonres.getString(key) : "";
				map.put("Message", value);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (map.size() == 0) {
			map.put("Status", "0");
			map.put("Message", "Unkown Reason");
		}

		return map;
	}	
	
	/**
	 * Shows a non-cancelable dialog with one OK button; a null activity shows nothing and returns
	 * null.
	 */
	public static AlertDialog showMessage(Activity context, String title, String content,
			final DialogInterface.OnClickListener okPressButton) {
		
		if (context == null)
			return null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setCancelable(false);
		// The default button dismisses the static dialog field, which every call overwrites, so it
		// closes the dialog created by the latest call.
		if (okPressButton == null) {
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setNeutralButton(android.R.string.ok, okPressButton);
		}

		dialog = builder.create();
		dialog.show();

		return dialog;
	}	
}
