/*
 * Stand-in for Google Play services' GoogleAuthUtil (sign-in services are not rebuilt): issues a
 * token for an account on the device. No Google server is called.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "gp-" + UUID.randomUUID();
			}
		}
		throw new IOException("no such account: " + accountName);
	}
}
