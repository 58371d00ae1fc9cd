package com.lk.sdk.listener;

/**
 * Listener for the result of finding the PL account bound to a third party account.
 */
public interface LKAuthListener {

	/**
	 * Called when the game has switched to the PL account bound to the third party account.
	 */
	public void onSwitchFinish(String name, String token, String arg2, String arg3, String arg4);

	/**
	 * Called when the lookup, the switch or the bind failed or was cancelled.
	 */
	public void onRelaFailed();
}
