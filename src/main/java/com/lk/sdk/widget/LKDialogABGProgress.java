/*
 * Same flow as the type "11" dialog, but the lookup sends the uid and token with type "10". The
 * background task decides between the switch prompt, the bind prompt through relaGP, and an error
 * message. Switching signs in with the found name and password, stores the new token in LKAuthInfo
 * and the credentials in preferences, and then reports through sendLKStatus. sendLKStatus notifies
 * LKAuthClient.sListener at most once and then clears it. The field at always points at the latest
 * task, so onCancel can stop it.
 */
package com.lk.sdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.linekong.util.Base64;
import com.lk.sdk.auth.control.LKAuthClient;
import com.lk.sdk.auth.control.LKAuthInfo;
import com.lk.sdk.gp.utils.CommonUtils;
import com.lk.sdk.utils.AccountManager;
import com.lk.sdk.utils.MsgString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LKDialogABGProgress extends LKBaseDialogProgress {
	private String passportName, thirdUID, thirdToken;
	private Context context;
	private String pNameByGP, pwdByGp, lkToken;

	private AsyncTask<Void, Void, Integer> at;

	/**
	 * Sets no context; the lookup in onAttachedToWindow needs the one set by the four-argument
	 * constructor.
	 */
	public LKDialogABGProgress(Context context) {
		super(context);
	}

	public LKDialogABGProgress(Context context, String passportName,
			String uid, String token) {
		this(context);
		this.context = context;
		this.passportName = passportName;
		thirdUID = uid;
		thirdToken = token;
	}

	@Override
	public void onAttachedToWindow() {
		at = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {

				// Result codes: 2 for a failed lookup, 1 for a found account, and -1201 passed
				// straight through to choose the bind prompt.
				int result = 2;

				String response = AccountManager.getInstance()
						.retriveAccount(context.getApplicationContext(),
								thirdUID, thirdToken, "10");  //"10"=>Google 
				if (CommonUtils.isEmpty(response)) {
					result = 2;
				} else {
					try {
						JSONObject jobj = new JSONObject(response);
						int code = jobj.getInt("result");
						// Any result other than -1201 falls through to the field check, e.g.
						// result 5 with both relName and password filled gives 1.
						if (code == -1201) {
							result = -1201;
						} else {
							pNameByGP = jobj.optString("relName");
							pwdByGp = jobj.optString("password");

							// Missing keys come back from optString as empty strings, so they fail
							// this check the same way as empty values.
							if (CommonUtils.isEmpty(pNameByGP)
									|| CommonUtils.isEmpty(pwdByGp)) {
								result = 2;
							} else {
								result = 1;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();

						// Covers a body that does not parse as JSON or lacks an integer "result".
						result = 2;
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 2) { // Lookup failed
					CommonUtils.showMessage(getOwnerActivity(),
							MsgString.ERRORTITLE, MsgString.ABGF, null);
					sendLKStatus(false);
				} else {
					if (result == 1) {
						showSwitchDialog();
					} else {
						showRelaDialog();
					}
				}
			}
		};

		at.execute();
	}

	protected void switchAccount() {

		// Stored in at so onCancel cancels this sign-in task rather than the lookup.
		at = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... arg0) {
				// Decodes the Base64 password only for signing in; pwdByGp itself stays encoded
				// and is written to preferences that way.
				String result = AccountManager.getInstance().signAccount(
						getOwnerActivity().getApplicationContext(), pNameByGP,
						new String(Base64.decode(pwdByGp)));

				try {
					JSONObject jobj = new JSONObject(result);
					int code = jobj.getInt("result");
					// Success needs result 1; any other code or a parse error ends in 2.
					if (code == 1) {

						lkToken = jobj.optString("token");

						return 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return 2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 1) {
					LKAuthInfo authInfo = LKAuthInfo.getInstance();
					authInfo.setUid(pNameByGP);
					authInfo.setToken(lkToken);

					Map<String, String> param = new HashMap<String, String>();
					param.put("passportName", pNameByGP);
					param.put("password", pwdByGp);
					CommonUtils.write2Pref(getOwnerActivity()
							.getApplicationContext(), param);

					sendLKStatus(true);
				} else {
					sendLKStatus(false);
				}
			}
		};

		at.execute();
	}

	/**
	 * After one notification sListener is set to null, so repeated calls such as onCancel
	 * following a button do nothing at all, not even dismiss.
	 */
	protected synchronized void sendLKStatus(boolean isSuccess) {
		if (LKAuthClient.sListener != null) {
			if (isSuccess) {
				LKAuthClient.sListener.onSwitchFinish(pNameByGP, lkToken, null,
						null, null);
			} else {
				LKAuthClient.sListener.onRelaFailed();
			}
			LKAuthClient.sListener = null;
			dismiss();
		}
	}

	protected void showSwitchDialog() {
		// The name compare cannot hit null, since result 1 required pNameByGP to be non-empty.
		showDialog(
				MsgString.SWITCHTITLE,
				pNameByGP.equals(passportName) ? String.format(
						MsgString.SWITCHDUP, thirdUID) : String.format(
						MsgString.SWITCHMSG, thirdUID),

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						switchAccount();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						sendLKStatus(false);
					}
				});
	}

	private void showRelaDialog() {
		showDialog(MsgString.RELATITLE,
				String.format(MsgString.RELAMSG, thirdUID),

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The bind is handed to LKAuthClient and the dialog dismissed without
						// sendLKStatus, leaving sListener for the bind outcome.
						LKAuthClient.getInstance().relaGP(passportName,
								thirdUID, thirdToken);
						dismiss();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						sendLKStatus(false);
					}
				});
	}

	private void showDialog(String titlte, String msg,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getOwnerActivity());
		builder.setTitle(titlte);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, ok);
		builder.setNegativeButton(android.R.string.cancel, cancel);
		// Outside touches and Back cannot close it, so only OK or Cancel moves the flow on.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Cancelling the task keeps its onPostExecute from running, then failure is reported through
	 * sendLKStatus.
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		if (at != null) {
			if (!at.isCancelled()) {
				at.cancel(true);
				at = null;
			}
		}
		sendLKStatus(false);
	}

	/**
	 * The Back key is swallowed.
	 */
	@Override
	public void onBackPressed() {
	}
}
