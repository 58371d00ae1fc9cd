/*
 * Stand-in for the Facebook SDK's login (sign-in services are not rebuilt). The device decides
 * through the Android host: the first account of type com.facebook.auth.login logs in as that
 * user with a token issued here; with none the login is cancelled. No Facebook server is called.
 */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.UUID;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logIn(Activity activity, final FacebookCallback<AccessToken> callback) {
		final Account[] accounts = AccountManager.get(activity).getAccountsByType("com.facebook.auth.login");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (accounts.length == 0) {
					callback.onCancel();
				} else {
					callback.onSuccess(new AccessToken(accounts[0].name, "fb-" + UUID.randomUUID()));
				}
			}
		});
	}
}
