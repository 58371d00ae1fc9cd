/*
 * Runs a Plus sign-in through one shared GoogleApiClient and reports either the account name with
 * an OAuth token, or failure, to a GPSignListener. init must come first, because it builds the
 * client that signIn, the callbacks and onStop all use. signIn only starts connect. If the
 * connection fails with a resolution, the resolution activity is launched; the host forwards its
 * outcome to onActivityResult, which either reconnects or fails. Once connected, a background task
 * fetches the account name and token, then the client is disconnected and the listener is told.
 * mIntentInProgress keeps a second resolution from starting while one is still showing.
 */
package com.lk.sdk.gp.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.lk.sdk.gp.listener.GPSignListener;

public class GPSignIn implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code passed to startResolutionForResult; onActivityResult resumes the flow only for
	 * this value or the next constant.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution activity is showing. onConnectionFailed ignores new failures while
	 * it is set, and it is cleared when that activity returns or fails to start.
	 */
	private boolean mIntentInProgress;
	private ConnectionResult mConnectionResult;
	private GPSignListener listener;
	private int gplusErrorCode;
	private Activity context;
	/**
	 * The prefix followed by the space-joined scope list. With one entry the join adds no space,
	 * so the value is the prefix directly followed by that single scope.
	 */
	private String scope = "oauth2:"
			+ TextUtils.join(" ", new String[] { "https://www.googleapis.com/auth/plus.login" });
	private static GPSignIn _instance = new GPSignIn();

	private GPSignIn() {
	}

	/**
	 * All callers share this instance, so they also share its activity, client and listener; a
	 * second signIn replaces the earlier listener.
	 */
	public static GPSignIn getInstance() {
		if (_instance == null) {
			_instance = new GPSignIn();
		}

		return _instance;
	}

	/**
	 * Must run before signIn, which calls connect on the client built here without checking it for
	 * null.
	 */
	public void init(Activity act) {
		this.context = act;
		mGoogleApiClient = buildGoogleApiClient(context, false);
	}

	public void signIn(GPSignListener listener) {
		this.listener = listener;
		GPLog.d("start signin");
		// Returns at once; the outcome arrives later through onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
	}

	private GoogleApiClient buildGoogleApiClient(Activity activity,
			boolean profileOnly) {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
		builder.addApi(Plus.API,
				Plus.PlusOptions.builder().build()).addScope(
						Plus.SCOPE_PLUS_LOGIN);

		return builder.build();
	}

	/**
	 * Clears the default account only while connected, then disconnects. A call before init does
	 * nothing, because the client is still null.
	 */
	public void onStop() {
		GPLog.d("onStop()");
		if (mGoogleApiClient != null) {
			GPLog.d("mGoogleApiClient = " + mGoogleApiClient);
			GPLog.d("mGoogleApiClient.isConnected() = "
					+ mGoogleApiClient.isConnected());
			if (mGoogleApiClient.isConnected()) {
				GPLog.d("mGoogleApiClient.isConnected()");
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			}

			mGoogleApiClient.disconnect();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GPLog.d(String.format(
				"onActivityResult - requestCode:%d resultCode:%d", requestCode,
				resultCode));

		// Any other request code is ignored, so the host can forward every activity result here.
		if (requestCode == REQUEST_CODE_SIGN_IN
				|| requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
			mIntentInProgress = false;
			GPLog.d("resultCode = " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// If we have a successful result, let's call connect() again.
				// If
				// there are any more errors to resolve we'll get our
				// onConnectionFailed, but if not,
				// we'll get onConnected.
				if (!mGoogleApiClient.isConnected()) {
					GPLog.d("Previous resolution completed successfully, try connecting again");

					// Starts a new connection attempt; it ends in onConnected, or in
					// onConnectionFailed if another error still needs resolving.
					mGoogleApiClient.reconnect();
				}
			} else {
				// The resolution was not completed, so signing in has failed.
				listener.onSignFailed();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		GPLog.d(String
				.format("GoogleApiClient onConnectionFailed, error code: %d, with resolution: %b",
						result.getErrorCode(), result.hasResolution()));

		// Kept for resolveSignInError, which picks its error dialog from this code.
		gplusErrorCode = result.getErrorCode();

		if (!mIntentInProgress) {
			// Store the ConnectionResult and try to resolve it.
			GPLog.d("Caching the failure result");
			mConnectionResult = result;
			resolveSignInError();

		} else {
			GPLog.d("Intent already in progress, ignore the new failure");
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		// GoogleAuthUtil.getToken blocks and may not be called on the main thread, so the lookup
		// runs in an AsyncTask and the results come back through onPostExecute.
		AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>() {
			String accountName = "";
			String token = "";

			@Override
			protected Boolean doInBackground(String... params) {
				GPLog.d("onConnected doInBackground mGoogleApiClient.isConnected() = "
						+ mGoogleApiClient.isConnected());

				boolean result = false;
				// An exception from any of these three calls leaves result false, so failing to
				// read either the account or the token is reported as onSignFailed.
				try {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					accountName = Plus.AccountApi
							.getAccountName(mGoogleApiClient);
					token = GoogleAuthUtil.getToken(context, accountName,
							scope);

					GPLog.d("accountName = " + accountName);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Both outcomes disconnect first, so every finished sign-in leaves the client idle
				// and the next signIn starts a fresh connect.
				if (result) {
					mGoogleApiClient.disconnect();
					listener.onSignSuccess(accountName, token);
				} else {
					mGoogleApiClient.disconnect();
					listener.onSignFailed();
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				mGoogleApiClient.disconnect();
				listener.onSignFailed();
			}
		};
		at.execute("");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		GPLog.d("GoogleApiClient onConnectionSuspended code = " + cause);
		// Reconnects as soon as the connection is suspended; the usual callbacks then take over.
		mGoogleApiClient.connect();
	}

	private void resolveSignInError() {
		// Expects mConnectionResult to have been set by onConnectionFailed.
		if (mConnectionResult.hasResolution()) {
			try {
				// Set before the activity starts, so a failure that arrives in the meantime is
				// ignored instead of launching a second resolution.
				mIntentInProgress = true;
				GPLog.d("Start the resolution intent, flipping the intent-in-progress bit.");
				mConnectionResult.startResolutionForResult(context,
						REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent, so connect
				// again; a new ConnectionResult will be passed to
				// onConnectionFailed() if it fails again.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
				GPLog.d("Error sending the resolution Intent, connect() again.");
			}
		} else {
			// An unresolvable error has occurred. Show an error dialog for
			// known Google Play services problems and report the failure.
			String errorString = "";
			// Only four service-state codes show a dialog. For example, SERVICE_MISSING shows its
			// message, then the code below disconnects and reports failure. Any other code skips
			// the dialog but still fails.
			switch (gplusErrorCode) {
			case ConnectionResult.SERVICE_MISSING:
				errorString = "GooglePlay service missing";
				CommonUtils.showMessage(context, "Error", errorString, null);
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				errorString = "The installed version of Google Play services is out of date.";
				CommonUtils.showMessage(context, "Error", errorString, null);
				break;
			case ConnectionResult.SERVICE_DISABLED:
				errorString = "The installed version of Google Play services has been disabled on this device.";
				CommonUtils.showMessage(context, "Error", errorString, null);
				break;
			case ConnectionResult.SERVICE_INVALID:
				errorString = "The version of the Google Play services installed on this device is not authentic.";
				CommonUtils.showMessage(context, "Error", errorString, null);
				break;
			default:
				break;
			}

			mGoogleApiClient.disconnect();
			listener.onSignFailed();
		}
	}
}
