package com.lk.sdk.auth.control;

/**
 * The signed-in session of the PL account: its uid (the passport name) and token.
 */
public class LKAuthInfo {
	private static LKAuthInfo instance = new LKAuthInfo();
	private String uid;
	private String token;

	public static LKAuthInfo getInstance() {
		return instance;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
