/*
 * Forwards the game's sign-in, payment and lifecycle calls to the sign-in and pay singletons, so
 * callers deal with a single object. init must be given the hosting activity before signInGP or
 * payWithGP is used.
 */
package com.lk.sdk.gp;

import android.app.Activity;
import android.content.Intent;

import com.lk.sdk.gp.listener.GPPayListener;
import com.lk.sdk.gp.listener.GPSignListener;
import com.lk.sdk.gp.utils.GPPay;
import com.lk.sdk.gp.utils.GPSignIn;

public class GPClient {

	private static GPClient _instance = new GPClient();

	private GPClient() {
	}

	public static GPClient getInstance() {
		
		if (_instance == null) {
			_instance = new GPClient();
		}
		return _instance;
	}
	
	public void init(Activity activity) {
		GPSignIn.getInstance().init(activity);
		GPPay.getInstance().init(activity);
	}
	
	public void signInGP(GPSignListener listener) {
		GPSignIn.getInstance().signIn(listener);
	}
	
	public void payWithGP(String productID, String productName, String orderID, String customInfo, 
			String amount, String extInfo, GPPayListener listener) {
		
		GPPay.getInstance().pay(productID, productName, orderID, 
				customInfo, amount, extInfo, listener);
	}
	
	public void onStop() {
		GPSignIn.getInstance().onStop();
	}

	/**
	 * Passes every activity result to both sign-in and pay; the pay side needs it to complete the
	 * purchase flow it launches.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GPSignIn.getInstance().onActivityResult(requestCode, resultCode, data);
		GPPay.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void release() {
		GPPay.getInstance().release();
	}
}
