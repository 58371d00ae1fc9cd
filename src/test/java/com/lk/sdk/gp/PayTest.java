/*
 * Drives SSDK.pay against the IabHelper billing class and a local PlatformServer, then waits for
 * the result that is logged under tag PayCallback as "code:orderId": the tests expect "0:" for a
 * verified purchase and "-1:" otherwise. IabHelper.paid and IabHelper.owned are static and shared
 * with the code under test; a test sets them before paying, and AppHost.stopGame resets them.
 * JUnit runs AppHost.startGame before spaceOutPays, so every test starts with a fresh server and
 * game screen and then a pause.
 */
package com.lk.sdk.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.utils.IabHelper;
import com.google.utils.Purchase;
import com.linekong.util.MD5;
import com.lk.sdk.gp.utils.CommonUtils;
import com.lk.sdk.gp.utils.GPPay;
import com.pelredor.lib.AppHost;
import com.pelredor.lib.SNativeActivity;
import com.pelredor.lib.SSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import stub.PlatformServer;

public class PayTest extends AppHost {

	/**
	 * The 2100 ms sleep is 100 ms more than the two-second window, so the last pay of the previous
	 * test can never swallow this test's first pay.
	 */
	@Before
	public void spaceOutPays() throws InterruptedException {
		// GPPay ignores a pay within two seconds of the one before
		Thread.sleep(2100);
	}

	/**
	 * "gems_100", and the "gw1" and "hero" in the third argument, are the same values that
	 * issuedPayload signs for its own prepay.
	 */
	private void pay(String orderId) {
		SSDK.pay(orderId, "0.99", "gw1:x:hero", "Gems", "100 gems", "gems_100", "1", "", "");
	}

	/**
	 * Matches the whole log message, so "-1:o1" does not match "-1:o10"; AppHost.waitFor fails the
	 * test after about ten seconds.
	 */
	private void waitForPayResult(String result) throws Exception {
		waitFor("pay callback " + result, () -> logged("PayCallback", result));
	}

	@Test
	public void unpaidPurchaseEndsInFailure() throws Exception {
		// IabHelper.paid is false here, so the purchase flow answers canceled with no purchase.
		pay("o1");
		waitForPayResult("-1:o1");
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedAndSucceeds() throws Exception {
		IabHelper.paid = true;
		pay("o2");
		waitForPayResult("0:o2");
		// The paid flow adds the purchase to owned, and only consumeAsync removes it, so an empty
		// list shows the purchase was consumed after it was verified.
		assertTrue(IabHelper.owned.isEmpty());
	}

	@Test
	public void secondPayWithinTwoSecondsIsIgnored() throws Exception {
		pay("o3");
		Thread.sleep(100);
		// o4 comes 100 ms after o3, inside the two-second window.
		pay("o4");
		waitForPayResult("-1:o3");
		// The extra 300 ms gives a late o4 callback time to appear before the test checks that it
		// never came.
		Thread.sleep(300);
		waitForPayResult("-1:o3");
		assertFalse(logged("PayCallback", "-1:o4"));
	}

	@Test
	public void prepayRefusedByServerEndsInFailure() throws Exception {
		// The old server is stopped first because the new one binds the same address from
		// ACCOUNT_URL; with a different PRE_PAY_KEY its MD5 check of the prepay sign fails.
		server.stop();
		Properties other = config();
		other.setProperty("PRE_PAY_KEY", "another-key");
		server = new PlatformServer(other);
		IabHelper.paid = true;
		pay("o5");
		waitForPayResult("-1:o5");
		// Nothing is left owned even though paid is true, so no purchase remains in the store
		// after the refused prepay.
		assertTrue(IabHelper.owned.isEmpty());
	}

	@Test
	public void paidPurchaseEndsInFailureWhenVerifyServerAnswersAnError() throws Exception {
		IabHelper.paid = true;
		// PlatformServer.answer has no case for this path, so the consume check gets a 404 with
		// the body "{}".
		GPPay.getInstance().consumUrl = config().getProperty("CONSUME_VERIFY_URL") + "/missing";
		pay("o6");
		waitForPayResult("-1:o6");
	}

	/**
	 * Calls the server's prepay directly with sign = MD5 of "hero_gems_100_gw1_" plus PRE_PAY_KEY,
	 * and returns the payload found under key "1"; the server keeps that payload until one
	 * /pay/consume removes it.
	 */
	private static String issuedPayload() throws Exception {
		Properties config = config();
		Map<String, String> prepay = new HashMap<String, String>();
		prepay.put("userName", "hero");
		prepay.put("productId", "gems_100");
		prepay.put("gatewayId", "gw1");
		prepay.put("sign", MD5.getMD5("hero_gems_100_gw1_" + config.getProperty("PRE_PAY_KEY")));
		return new JSONObject(CommonUtils.postByHttp(config.getProperty("PRE_PAY_URL"), prepay, "utf-8")).getString("1");
	}

	@Test
	public void payConsumesLeftoverWithoutReportingItAndLaunchesTheRequestedPurchase() throws Exception {
		// The leftover carries a payload that the server issued, so its consume check succeeds;
		// o7's own flow still answers unpaid because paid is false.
		Purchase leftover = new Purchase("gems_100", issuedPayload());
		IabHelper.owned.add(leftover);
		pay("o7");
		waitForPayResult("-1:o7");
		assertFalse(logged("PayCallback", "0:o7"));
		assertTrue(IabHelper.owned.isEmpty());
	}

	@Test
	public void leftoverPurchaseIsConsumedAtStartOnlyOnceServerVerifiesIt() throws Exception {
		Purchase verified = new Purchase("gems_100", issuedPayload());
		// The server never issued this payload, so /pay/consume answers "-1" for it and the
		// purchase stays owned.
		Purchase unknown = new Purchase("gems_100", "0123456789abcdef0123456789abcdef");
		IabHelper.owned.add(verified);
		IabHelper.owned.add(unknown);
		// A second game screen runs the startup check over the owned purchases, this time with
		// both leftovers present.
		Robolectric.buildActivity(SNativeActivity.class).setup();
		waitFor("leftover consumed", () -> !IabHelper.owned.contains(verified));
		// Only the unknown purchase remains, and no PayCallback is logged for either leftover.
		assertEquals(1, IabHelper.owned.size());
		assertTrue(ShadowLog.getLogsForTag("PayCallback").isEmpty());
	}
}
