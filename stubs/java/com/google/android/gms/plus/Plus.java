/*
 * Stand-in for Google Play services' Plus API (sign-in services are not rebuilt): the account of
 * a connected client.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final Object API = new Object();
	public static final Object SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static final class PlusOptions {
		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			public PlusOptions build() {
				return new PlusOptions();
			}
		}
	}

	public static final class AccountApi {
		// The stand-in keeps no default account beside the connected one.
		public static void clearDefaultAccount(GoogleApiClient client) {
		}

		public static String getAccountName(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected");
			}
			return client.getAccountName();
		}
	}
}
