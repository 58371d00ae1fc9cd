/*
 * Gives the game one object for the platform's account, pay, page, role and bind calls. init
 * stores the activity and game id and sets up the auth and Google Play clients; later calls read
 * these fields, so init must run first. Login runs on a worker thread: it takes the stored account
 * from preferences, or makes and stores a trial one, signs it in and records name and token in
 * LKAuthInfo. Pages, role reports and binds then read that session. Google and Facebook sign-ins
 * install authListener on LKAuthClient before showing the find-or-bind dialog, so a switch reaches
 * switchCallback and failures reach relListener.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.linekong.util.Base64;
import com.lk.sdk.auth.control.LKAuthClient;
import com.lk.sdk.auth.control.LKAuthInfo;
import com.lk.sdk.gp.GPClient;
import com.lk.sdk.gp.listener.GPPayListener;
import com.lk.sdk.gp.listener.GPSignListener;
import com.lk.sdk.gp.utils.CommonUtils;
import com.lk.sdk.listener.LKAuthListener;
import com.lk.sdk.listener.LKRelListener;
import com.lk.sdk.utils.AccountManager;
import com.lk.sdk.widget.LKDialogABFProgress;
import com.lk.sdk.widget.LKDialogABGProgress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform plug-in: login, pay through Google Play, the platform's pages, role reports, and
 * finding or binding the PL account of a Google or Facebook account.
 */
public class PluginInterface extends BasePluginInterface {
	private static final String TAG = "LK_Platform";

	/**
	 * Set only by init; the page, share and role calls use it as their context.
	 */
	private Activity activity;
	private String gameId;
	/**
	 * Must be set before a purchase ends, since the pay listener calls it with no null check.
	 */
	private Callback payCallback;
	/**
	 * Called from authListener when a find-or-bind dialog switches accounts, so set it before
	 * invokeGP or invokeFB.
	 */
	private Callback switchCallback;
	private LKRelListener relListener;

	// Hears the find-or-bind dialogs: a switch reaches the switch-account callback
	private LKAuthListener authListener = new LKAuthListener() {
		@Override
		public void onSwitchFinish(String name, String token, String arg2, String arg3, String arg4) {
			// Only name and token are passed on, in the same {"uid","token"} form that login
			// returns; the other three arguments are dropped.
			switchCallback.onFinish(0, session(name, token));
		}

		@Override
		public void onRelaFailed() {
			relFailed();
		}
	};

	/**
	 * Calls back 0 at once; no step here reports a failure.
	 */
	public void init(Activity activity, String gameId, Callback callback) {
		this.activity = activity;
		this.gameId = gameId;
		LKAuthClient.getInstance().init(activity);
		GPClient.getInstance().init(activity);
		callback.onFinish(0, "init success");
	}

	public void setPayCallback(Callback callback) {
		payCallback = callback;
	}

	public void setSwitchAccountCallBack(Callback callback) {
		switchCallback = callback;
	}

	public void setRelaListener(LKRelListener listener) {
		relListener = listener;
		// Stored in both places, so sign-in failures here and bind results in LKAuthClient reach
		// the same listener.
		LKAuthClient.getInstance().setRelListener(listener);
	}

	/**
	 * Signs the stored account in, or a new trial account when none is stored. The callback runs
	 * on a worker thread: 0 with {"uid","token"}, or -1.
	 */
	public void login(Activity av, String extInfo, final Callback callback) {
		final Context context = av.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// signIn turns every failure into null, so the game sees -1 with a fixed text and
				// no cause.
				String result = signIn(context);
				if (result == null) {
					callback.onFinish(-1, "login failed");
				} else {
					callback.onFinish(0, result);
				}
			}
		}).start();
	}

	/**
	 * Trace for a first start: preferences hold no passportName, so createTrial runs; its result
	 * must be 1, and its name and Base64 password are saved. signAccount then gets the decoded
	 * password, and a result of 1 stores the token. On the next start the saved pair is found and
	 * only signAccount runs.
	 */
	private String signIn(Context context) {
		try {
			AccountManager accounts = AccountManager.getInstance();
			SharedPreferences pref = context.getSharedPreferences(CommonUtils.PREF_NAME, Context.MODE_PRIVATE);
			String name = pref.getString("passportName", null);
			String password = pref.getString("password", null);
			// If either value is missing, a new trial account replaces both.
			if (CommonUtils.isEmpty(name) || CommonUtils.isEmpty(password)) {
				JSONObject trial = new JSONObject(accounts.createTrial(context, gameId));
				// Any result other than RESULT_OK fails the login before anything is saved.
				if (trial.getInt("result") != AccountManager.RESULT_OK) {
					return null;
				}
				name = trial.getString("passportName");
				password = trial.getString("password");
				Map<String, String> param = new HashMap<String, String>();
				param.put("passportName", name);
				param.put("password", password);
				// Saved before signing in, so if signing fails the next login tries this trial
				// account again instead of making another.
				CommonUtils.write2Pref(context, param);
			}
			// The password is kept Base64-encoded and decoded only for this call, into a String in
			// the platform's default charset.
			JSONObject signed = new JSONObject(accounts.signAccount(context, name,
					new String(Base64.decode(password))));
			if (signed.getInt("result") != AccountManager.RESULT_OK) {
				return null;
			}
			// LKAuthInfo is filled before the callback runs, so pages and reports work as soon as
			// the game hears 0.
			setAuth(signed.getString("token"), name);
			return session(name, signed.getString("token"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds {"uid":..,"token":..}; the key order follows the HashMap, not the order of the put
	 * calls.
	 */
	private static String session(String uid, String token) {
		Map<String, String> json = new HashMap<String, String>();
		json.put("uid", uid);
		json.put("token", token);
		return new JSONObject(json).toString();
	}

	/**
	 * Ends the session; the stored account stays, so the next login signs it in again.
	 */
	public void logout(String useless, Callback callback) {
		// Only the session is cleared; passportName and password stay in preferences.
		setAuth(null, null);
		callback.onFinish(0, "logout");
	}

	public void setAuth(String token, String userName) {
		LKAuthInfo.getInstance().setToken(token);
		LKAuthInfo.getInstance().setUid(userName);
	}

	/**
	 * The result goes to payCallback with the order id as its text: 0 when GPClient reports the
	 * purchase finished, -1 when it failed.
	 */
	public void pay(final String orderId, String amount, String customInfo, String productName,
			String productDesc, String productId, String rate, String notifyURL, String ext) {
		GPClient.getInstance().payWithGP(productId, productName, orderId, customInfo, amount, ext,
				new GPPayListener() {
					@Override
					public void onPayFinish() {
						payCallback.onFinish(0, orderId);
					}

					@Override
					public void onPayFailed() {
						payCallback.onFinish(-1, orderId);
					}
				});
	}

	public void userCenter(String useless) {
		// Appends the current uid as the passportName query parameter, so uid trial7 gives
		// USER_CENTER_URL?passportName=trial7.
		openPage(Uri.parse(CommonUtils.getProperties(activity, "USER_CENTER_URL")).buildUpon()
				.appendQueryParameter("passportName", LKAuthInfo.getInstance().getUid()).build());
	}

	public void enterBBS(String useless) {
		openPage(Uri.parse(CommonUtils.getProperties(activity, "BBS_URL")));
	}

	public void openFBApp() {
		openPage(Uri.parse(CommonUtils.getProperties(activity, "FB_PAGE_URL")));
	}

	/**
	 * Uses a VIEW intent, so the URL opens in whatever app handles it.
	 */
	private void openPage(Uri page) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}

	public void enterGame(String serverId, String json) {
		reportRole("entergame", serverId, json);
	}

	public void createRole(String serverId, String json) {
		reportRole("createrole", serverId, json);
	}

	/**
	 * Runs on its own thread. Each role field is copied as a string, then action, gameId, serverId
	 * and passportName are added; because they are put last, they replace role fields with the
	 * same names. Example: {"roleLevel":12} with action entergame and serverId 3 sends
	 * roleLevel=12, action=entergame and serverId=3, plus gameId and the uid.
	 */
	private void reportRole(final String action, final String serverId, final String roleJson) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					JSONObject role = new JSONObject(roleJson);
					Iterator<String> keys = role.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						params.put(key, role.getString(key));
					}
					params.put("action", action);
					params.put("gameId", gameId);
					params.put("serverId", serverId);
					params.put("passportName", LKAuthInfo.getInstance().getUid());
					// The server answer is only logged; it is null when the post failed.
					Log.d(TAG, action + " report: " + AccountManager.getInstance().reportRole(activity, params));
				} catch (JSONException e) {
					// A role string that is not a JSON object only prints the error, and nothing
					// is sent.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Signs in with Google, then finds the PL account bound to it or offers to bind the current
	 * one.
	 */
	public void invokeGP() {
		GPClient.getInstance().signInGP(new GPSignListener() {
			@Override
			public void onSignSuccess(String accountName, String token) {
				// The listener is static, so it is set right before each dialog to send that
				// dialog's result to this instance.
				LKAuthClient.sListener = authListener;
				// The dialog gets the current PL uid plus the Google account name and token.
				new LKDialogABGProgress(activity, LKAuthInfo.getInstance().getUid(), accountName,
						token).show();
			}

			@Override
			public void onSignFailed() {
				relFailed();
			}
		});
	}

	/**
	 * Logs in with Facebook, then finds the PL account bound to it or offers to bind the current
	 * one.
	 */
	public void invokeFB() {
		LoginManager.getInstance().logIn(activity, new FacebookCallback<AccessToken>() {
			@Override
			public void onSuccess(AccessToken token) {
				LKAuthClient.sListener = authListener;
				// The Facebook user id serves as the account id, together with the access token.
				new LKDialogABFProgress(activity, LKAuthInfo.getInstance().getUid(),
						token.getUserId(), token.getToken()).show();
			}

			@Override
			public void onCancel() {
				// A cancelled Facebook login is reported as a failed bind.
				relFailed();
			}
		});
	}

	private void relFailed() {
		// The rel listener is optional; without one, failures are dropped.
		if (relListener != null) {
			relListener.onRelFailed();
		}
	}

	/**
	 * Shares the link through the system's share sheet.
	 */
	public void share(String type, ShareInfo info, String extJson) {
		// The text is the subtitle, a newline, then the share URL; the title serves as both the
		// subject and the chooser title.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, info.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, info.getSubTitle() + "\n" + info.getShareUrl());
		activity.startActivity(Intent.createChooser(send, info.getTitle()));
	}

	public void onCreate() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onStop() {
		GPClient.getInstance().onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded to GPClient.
		GPClient.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		GPClient.getInstance().release();
	}

	public void deinit(Callback callback) {
		GPClient.getInstance().release();
		// Clears the static listener set by invokeGP or invokeFB; the callback always gets 0.
		LKAuthClient.sListener = null;
		callback.onFinish(0, "deinit");
	}
}
