/*
 * Callback for a Google sign-in: the account name and token, or failure.
 */
package com.lk.sdk.gp.listener;

public interface GPSignListener {

	public void onSignSuccess(String accountName, String token);

	public void onSignFailed();
}
