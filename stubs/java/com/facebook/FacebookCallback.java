/*
 * Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): the login's result.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();
}
