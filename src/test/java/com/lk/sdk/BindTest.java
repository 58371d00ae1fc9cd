/*
 * Robolectric tests of binding Google and Facebook accounts to PL accounts, and of switching to a
 * bound account from another install. They drive the SDK through SSDK calls and engine feedback
 * commands, then wait for alert dialogs carrying MsgString texts and for lines in the engine
 * output.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.lk.sdk.auth.control.LKAuthClient;
import com.lk.sdk.auth.control.LKAuthInfo;
import com.lk.sdk.gp.utils.CommonUtils;
import com.lk.sdk.utils.MsgString;
import com.pelredor.lib.AppHost;
import com.pelredor.lib.SSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BindTest extends AppHost {

	/**
	 * Registers a Play services package at the minimum version; without it the Google sign-in
	 * shows the missing-service message.
	 */
	private void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = GoogleApiClient.PACKAGE;
		info.versionCode = GoogleApiClient.MIN_VERSION_CODE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = GoogleApiClient.PACKAGE;
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private void addDeviceAccount(String name, String type) {
		// Adds a device account that the Google or Facebook sign-in then finds.
		shadowOf(AccountManager.get(game)).addAccount(new Account(name, type));
	}

	/** Logs in as a new install would: the stored account is forgotten, a trial account is made. */
	private String loginAsNewInstall() throws Exception {
		// Clearing preferences drops the stored account, so login makes a fresh trial account;
		// logout clears the token, so the wait below sees only the new one.
		game.getSharedPreferences(CommonUtils.PREF_NAME, 0).edit().clear().commit();
		SSDK.logout("");
		SSDK.login(game, "");
		waitFor("login", () -> LKAuthInfo.getInstance().getToken() != null);
		return LKAuthInfo.getInstance().getUid();
	}

	private AlertDialog waitForMessage(String message) throws Exception {
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private int count(String text) {
		// Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces:
		// "aXbX" split on X gives three pieces, a count of 2.
		return engineOutput().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/**
	 * The first install accepts the bind prompt. A second fresh install then signs into the same
	 * account and accepts the switch prompt, which must bring back the first passport both in
	 * memory and in preferences.
	 */
	private void bindThenSwitchFromAnotherInstall(String command, String accountName) throws Exception {
		writeFeedback("RoleName=Hero");
		String bound = loginAsNewInstall();
		SSDK.feedback(command);
		waitForMessage(String.format(MsgString.RELAMSG, accountName)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(MsgString.RELASUCCESS);
		waitForEngine("onRelSuccess...................arg0 = " + bound + "  arg1 = " + LKAuthInfo.getInstance().getToken());

		// A second fresh login must yield a different trial passport.
		assertNotEquals(bound, loginAsNewInstall());
		SSDK.feedback(command);
		waitForMessage(String.format(MsgString.SWITCHMSG, accountName)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForEngine("runScript OnSdkEvent.Leave()");
		assertEquals(bound, LKAuthInfo.getInstance().getUid());
		assertEquals(bound, game.getSharedPreferences(CommonUtils.PREF_NAME, 0).getString("passportName", null));
	}

	@Test
	public void googleAccountIsBoundThenSwitchedToFromAnotherInstall() throws Exception {
		installPlayServices();
		addDeviceAccount("hero@gmail.com", "com.google");
		bindThenSwitchFromAnotherInstall("invokegp", "hero@gmail.com");
	}

	@Test
	public void facebookAccountIsBoundThenSwitchedToFromAnotherInstall() throws Exception {
		addDeviceAccount("100042", "com.facebook.auth.login");
		bindThenSwitchFromAnotherInstall("invokefb", "100042");
	}

	/**
	 * Binding a second Google account to a bound passport gives -1202, shown as RELATERROR.
	 * Binding an already bound Google account to another passport gives -1203, shown as RELAERROR.
	 * Each refusal calls onRelFailed once.
	 */
	@Test
	public void secondBindOfPassportAndBindOfAccountBoundElsewhereAreRefused() throws Exception {
		String first = loginAsNewInstall();
		LKAuthClient.getInstance().relaGP(first, "hero@gmail.com", "t1");
		waitForMessage(MsgString.RELASUCCESS);
		LKAuthClient.getInstance().relaGP(first, "other@gmail.com", "t2");
		waitForMessage(MsgString.RELATERROR);
		String second = loginAsNewInstall();
		LKAuthClient.getInstance().relaGP(second, "hero@gmail.com", "t3");
		waitForMessage(MsgString.RELAERROR);
		waitFor("two refusals", () -> count("onRelFailed") == 2);
	}

	/**
	 * Each early failure adds exactly one onRelFailed: missing Play services, then no Google
	 * device account, then no Facebook account.
	 */
	@Test
	public void signInFailuresReachRelListener() throws Exception {
		writeFeedback("RoleName=Hero");
		SSDK.feedback("invokegp");
		waitForMessage("GooglePlay service missing");
		waitFor("missing Play services", () -> count("onRelFailed") == 1);
		installPlayServices();
		SSDK.feedback("invokegp");
		waitFor("no Google account", () -> count("onRelFailed") == 2);
		SSDK.feedback("invokefb");
		waitFor("no Facebook account", () -> count("onRelFailed") == 3);
	}
}
