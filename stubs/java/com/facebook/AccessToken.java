/*
 * Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): the token of a
 * logged-in Facebook user.
 */
package com.facebook;

public class AccessToken {
	private final String userId;
	private final String token;

	public AccessToken(String userId, String token) {
		this.userId = userId;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
