package com.lk.sdk.listener;

/**
 * <p>
 * Listener for clients to receive result of binding(rela) third party account
 * to the PL account.
 * </p>
 * 
 */
public interface LKRelListener {

	/**
	 * <p>
	 * Called when third party account has been successfully binded to the PL
	 * account.
	 * </p>
	 * 
	 * @param name
	 *            Passport name of the PL account which has been successfully
	 *            binded
	 * @param token
	 *            token of the PL account which has been successfully binded
	 */
	public void onRelSuccess(String name, String token);

	/**
	 * <p>
	 * Called when third party account has been failed to bind to the PL
	 * account.
	 * </p>
	 */
	public void onRelFailed();

}
