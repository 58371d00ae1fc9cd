/*
 * Stand-in for the Google Play billing helper (billing services are not rebuilt): a purchase of a
 * product, with the developer payload it was bought with, its JSON and a signature over that JSON.
 */
package com.google.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	public Purchase(String sku, String developerPayload) throws Exception {
		this.sku = sku;
		this.developerPayload = developerPayload;
		originalJson = new JSONObject()
				.put("orderId", UUID.randomUUID().toString())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("developerPayload", developerPayload)
				.toString();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
		signature = Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
