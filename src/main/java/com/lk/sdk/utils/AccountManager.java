package com.lk.sdk.utils;

import android.content.Context;

import com.lk.sdk.gp.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls of the platform's account server. Each returns the server's JSON answer, or null when the
 * call failed.
 */
public class AccountManager {

	// Result codes of the bind call
	public static final int RESULT_OK = 1;
	public static final int TRIAL_BIND_DUPLICATED = -1202;
	public static final int THIRD_BIND_DUPLICATED = -1203;

	private static AccountManager instance = new AccountManager();

	public static AccountManager getInstance() {
		return instance;
	}

	/**
	 * Finds the PL account bound to a third party account: result -1201 when none is bound, else
	 * relName and password (Base64).
	 */
	public String retriveAccount(Context c, String uid, String token, String type) {
		return post(c, "retrieve", "uid", uid, "token", token, "type", type);
	}

	/**
	 * Signs a PL account in: result 1 and token on success.
	 */
	public String signAccount(Context c, String name, String password) {
		return post(c, "sign", "passportName", name, "password", password);
	}

	/**
	 * Makes a new trial account: result 1, passportName and password (Base64).
	 */
	public String createTrial(Context c, String gameId) {
		return post(c, "trial", "gameId", gameId);
	}

	/**
	 * Binds a third party account (type "10" Google, "11" Facebook) to the signed-in PL account.
	 */
	public String bindAccount(Context c, String passportName, String lkToken, String uid,
			String token, String type) {
		return post(c, "bind", "passportName", passportName, "lkToken", lkToken, "uid", uid,
				"token", token, "type", type);
	}

	/**
	 * Reports a role event; params hold the role's fields.
	 */
	public String reportRole(Context c, Map<String, String> params) {
		return post(c, "role", params);
	}

	private String post(Context c, String action, String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		}
		return post(c, action, params);
	}

	private String post(Context c, String action, Map<String, String> params) {
		try {
			return CommonUtils.postByHttp(CommonUtils.getProperties(c, "ACCOUNT_URL") + action,
					params, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
