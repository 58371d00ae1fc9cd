/*
 * Callback for the end of a Google Play purchase: finished or failed.
 */
package com.lk.sdk.gp.listener;

public interface GPPayListener {

	public void onPayFinish();

	public void onPayFailed();
}
