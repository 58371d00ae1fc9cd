/*
 * Stand-in for Google Play services' client (sign-in services are not rebuilt). The device
 * decides through the Android host: Play services' package missing, disabled or older than
 * MIN_VERSION_CODE fails the connection with the matching code; no account of type com.google
 * fails it with SIGN_IN_REQUIRED; otherwise it connects with the first such account. Results
 * arrive on the main thread. No Google server is called.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public static final String PACKAGE = "com.google.android.gms";
	public static final int MIN_VERSION_CODE = 6587000;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListener = listener;
			return this;
		}

		public Builder addApi(Object api, Object options) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder builder;
	private volatile String accountName;

	private GoogleApiClient(Builder builder) {
		this.builder = builder;
	}

	public void connect() {
		final int code = check();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (code == ConnectionResult.SUCCESS) {
					builder.callbacks.onConnected(null);
				} else {
					builder.failedListener.onConnectionFailed(new ConnectionResult(code));
				}
			}
		});
	}

	private int check() {
		try {
			PackageInfo info = builder.context.getPackageManager().getPackageInfo(PACKAGE, 0);
			if (info.applicationInfo != null && !info.applicationInfo.enabled) {
				return ConnectionResult.SERVICE_DISABLED;
			}
			if (info.versionCode < MIN_VERSION_CODE) {
				return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
		Account[] accounts = AccountManager.get(builder.context).getAccountsByType("com.google");
		if (accounts.length == 0) {
			return ConnectionResult.SIGN_IN_REQUIRED;
		}
		accountName = accounts[0].name;
		return ConnectionResult.SUCCESS;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public void disconnect() {
		accountName = null;
	}

	public boolean isConnected() {
		return accountName != null;
	}

	public String getAccountName() {
		return accountName;
	}
}
