/*
 * Robolectric tests of login, pages, role reports, sharing and deinit. Each is driven through SSDK
 * against a stub platform server and checked through engine output, started intents or what the
 * server received.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lk.sdk.auth.control.LKAuthInfo;
import com.pelredor.lib.AppHost;
import com.pelredor.lib.SSDK;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import stub.PlatformServer;

public class SdkTest extends AppHost {
	/**
	 * Captures the passport name and the token from one login notification.
	 */
	private static final Pattern NOTIFY = Pattern.compile("runScript OnSdkEvent\\.Notify\\('(trial\\d+)=([-0-9a-f]+)'\\)");

	private int notifications() {
		// Counts Notify lines by splitting with limit -1, so n occurrences give n+1 pieces.
		return engineOutput().split("OnSdkEvent.Notify", -1).length - 1;
	}

	@Test
	public void loginMakesTrialAccountThenSignsStoredAccountInAgain() throws Exception {
		SSDK.login(game, "");
		waitFor("first login", () -> notifications() == 1);
		Matcher first = NOTIFY.matcher(engineOutput());
		assertTrue(first.find());
		assertEquals(first.group(1), LKAuthInfo.getInstance().getUid());
		assertEquals(first.group(2), LKAuthInfo.getInstance().getToken());
		// After logout clears the token, the second login must sign in the same stored passport
		// and get a new token.
		SSDK.logout("");
		assertNull(LKAuthInfo.getInstance().getToken());
		SSDK.login(game, "");
		waitFor("second login", () -> notifications() == 2);
		Matcher second = NOTIFY.matcher(engineOutput());
		// Two finds step to the second notification.
		second.find();
		second.find();
		assertEquals(first.group(1), second.group(1));
		assertNotEquals(first.group(2), second.group(2));
	}

	@Test
	public void failedLoginRetriesUntilServerAnswers() throws Exception {
		server.stop();
		SSDK.login(game, "");
		// With the server down the first login fails and logs -1; after a new server starts, a
		// notification must arrive without another login call.
		waitFor("failed login", () -> logged("Sog", "-1"));
		server = new PlatformServer(config());
		waitForEngine("OnSdkEvent.Notify('trial100001=");
	}

	@Test
	public void userCenterForumAndWebPageOpenInBrowser() throws Exception {
		// setAuth sets the uid that the user-center URL carries.
		SSDK.setAuth("token7", "trial7");
		SSDK.userCenter("");
		assertBrowserOpens(config().getProperty("USER_CENTER_URL") + "?passportName=trial7");
		SSDK.enterBBS("");
		assertBrowserOpens(config().getProperty("BBS_URL"));
		writeFeedback("RoleName=Hero", "WebURL=http://127.0.0.1:18731/news");
		SSDK.feedback("webex");
		assertBrowserOpens("http://127.0.0.1:18731/news");
	}

	private void assertBrowserOpens(String url) {
		// Takes the next started activity and checks that it is a VIEW of exactly this URL.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void roleReportsReachServerWithCrcRoleId() throws Exception {
		SSDK.login(game, "");
		waitFor("login", () -> notifications() == 1);
		writeFeedback("RoleName=123456789", "RoleLv=12", "ZonId=3", "ZoneName=North", "AccName=acc");
		SSDK.feedback("entergame");
		SSDK.feedback("createrole");
		// Both reports must reach the stub server carrying the role fields, the serverId, the
		// gameId, a fixed expected roleId and the current passport.
		waitFor("two reports", () -> server.roles.size() == 2);
		for (String action : new String[] { "entergame", "createrole" }) {
			Map<String, String> role = server.roles.stream().filter(r -> action.equals(r.get("action"))).findFirst().get();
			assertEquals("123456789", role.get("roleName"));
			assertEquals("3421780262", role.get("roleId"));
			assertEquals("12", role.get("roleLevel"));
			assertEquals("3", role.get("serverId"));
			assertEquals("127", role.get("gameId"));
			assertEquals(LKAuthInfo.getInstance().getUid(), role.get("passportName"));
		}
	}

	@Test
	public void facebookPageAndShareSheetOpen() throws Exception {
		writeFeedback("RoleName=Hero", "Titile=Join me", "SubTitle=New server", "ShareUrl=http://127.0.0.1:18731/share");
		SSDK.feedback("fblike");
		assertBrowserOpens(config().getProperty("FB_PAGE_URL"));
		SSDK.feedback("share");
		// share starts a chooser around the SEND intent, whose text is the subtitle, a newline,
		// then the URL.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Join me", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("New server\nhttp://127.0.0.1:18731/share", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deinitTellsEngineUserExit() throws Exception {
		// deinit returns 1 at once, and the engine then receives UserExit.
		assertEquals(1, SSDK.deinit());
		waitForEngine("runScript OnSdkEvent.UserExit()");
	}
}
