/*
 * Fixed English titles and messages used by the account lookup, bind and switch dialogs.
 */
package com.lk.sdk.utils;

public class MsgString {

	public static final String RELATITLE = "Bind account";
	/**
	 * The %s in this message and in the switch messages is filled by String.format with the
	 * third-party uid.
	 */
	public static final String RELAMSG = "Would you like to bind %s to current game account?";

	public static final String SWITCHTITLE = "Switch account";
	public static final String SWITCHMSG = "Would you like to switch to this binded account of %s?";
	/**
	 * Shown instead of SWITCHMSG when the account found by the lookup has the same name as the
	 * current passport.
	 */
	public static final String SWITCHDUP = "Current account is the binded account of %s, Do you still want to switch to some other account?";

	public static final String ERRORTITLE = "Error";
	public static final String ABFB = "Find trial account by facebook account failed.";
	public static final String ABGF = "Find trial account by google account failed.";

	public static final String RELATERROR = "TrialAccount bind duplicated";
	public static final String RELAERROR = "ThirdAccount bind duplicated";
	
	public static final String RELASUCCESS = "Bind success";
	public static final String RELAFAILED = "Bind failed";
}
