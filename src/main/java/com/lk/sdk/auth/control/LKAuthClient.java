/*
 * Binds a Google or Facebook account to a PL account on the account server, then shows the outcome
 * in a message box and passes it to the rel listener. init must run first, because the stored
 * activity is both the context of the server call and the owner of the message box.
 */
package com.lk.sdk.auth.control;

import android.app.Activity;
import android.os.AsyncTask;

import com.lk.sdk.gp.utils.CommonUtils;
import com.lk.sdk.listener.LKAuthListener;
import com.lk.sdk.listener.LKRelListener;
import com.lk.sdk.utils.AccountManager;
import com.lk.sdk.utils.MsgString;

import org.json.JSONObject;

/**
 * Binds third party accounts to the PL account and hands the results on.
 */
public class LKAuthClient {

	// Hears the result of the find-or-bind dialogs; set before one is shown
	public static LKAuthListener sListener = null;

	private static LKAuthClient instance = new LKAuthClient();
	private Activity activity;
	private LKRelListener relListener;

	public static LKAuthClient getInstance() {
		return instance;
	}

	public void init(Activity activity) {
		this.activity = activity;
	}

	public void setRelListener(LKRelListener listener) {
		relListener = listener;
	}

	public void relaGP(String passportName, String uid, String token) {
		// Type "10" means Google and "11" means Facebook, as AccountManager.bindAccount expects.
		rela(passportName, uid, token, "10");
	}

	public void relaFB(String passportName, String uid, String token) {
		rela(passportName, uid, token, "11");
	}

	private void rela(final String passportName, final String uid, final String token,
			final String type) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				// Runs off the UI thread; the current session token goes along as lkToken.
				String response = AccountManager.getInstance().bindAccount(activity, passportName,
						LKAuthInfo.getInstance().getToken(), uid, token, type);
				try {
					return new JSONObject(response).getInt("result");
				} catch (Exception e) {
					e.printStackTrace();
					// A missing or malformed answer becomes 0, which matches no known code, so the
					// client shows RELAFAILED and calls onRelFailed.
					return 0;
				}
			}

			@Override
			protected void onPostExecute(Integer code) {
				// Code 1 shows RELASUCCESS, -1202 shows RELATERROR, -1203 shows RELAERROR, and any
				// other code shows RELAFAILED.
				String msg = MsgString.RELAFAILED;
				if (code == AccountManager.RESULT_OK) {
					msg = MsgString.RELASUCCESS;
				} else if (code == AccountManager.TRIAL_BIND_DUPLICATED) {
					msg = MsgString.RELATERROR;
				} else if (code == AccountManager.THIRD_BIND_DUPLICATED) {
					msg = MsgString.RELAERROR;
				}
				CommonUtils.showMessage(activity, MsgString.RELATITLE, msg, null);
				if (relListener != null) {
					if (code == AccountManager.RESULT_OK) {
						relListener.onRelSuccess(passportName, LKAuthInfo.getInstance().getToken());
					} else {
						relListener.onRelFailed();
					}
				}
			}
		}.execute();
	}
}
