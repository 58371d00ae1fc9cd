/*
 * Runs a Google Play in-app purchase through IabHelper, with server checks around it. init loads
 * four config values, starts helper setup, and then queries inventory only to verify and consume
 * purchases left from earlier sessions. pay debounces, stores the order fields and re-queries
 * inventory via the main-thread handler. Leftover purchases are verified and consumed first; then
 * a prepay request returns a 32-character payload that launches the purchase flow. A finished
 * purchase is verified against the consume URL and consumed, and the consume result picks
 * onPayFinish or onPayFailed.
 */
package com.lk.sdk.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.utils.IabHelper;
import com.google.utils.IabResult;
import com.google.utils.Inventory;
import com.google.utils.Purchase;
import com.linekong.util.MD5;
import com.lk.sdk.gp.listener.GPPayListener;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GPPay {
	
	private static GPPay _instance = new GPPay();
	/**
	 * True while the startup inventory query is pending. The first query result clears it, so
	 * later queries are treated as pay queries that may call the listener and start a purchase.
	 */
	private static boolean isPreConsume = true;
	
	private GPPay() {
	}

	public static GPPay getInstance() {
		if (_instance == null) {
			_instance = new GPPay();
		}
		return _instance;
	}	
	
	// Debug tag, for logging
	private String TAG = "LK_Platform";
	
	// The helper object
	private IabHelper mHelper;

	/**
	 * 用户数据
	 */
	public Context context;
	public String pubkey;
	public String prepayurl; // 购买请求
	public String prepaykey;
	public String consumUrl;
	// 购买商品ID
	public String productID;
	public String productName;
	public String orderID;
	public String customInfo;
	public String amount;
	public String extInfo;
	
	private boolean isIabHelperSetup;

	// 上次调用支付的时间，用于忽略连续的重复调用
	private long mLastClickTime = 0l;

	private final int RC_CHARGE = 9001;
	/**
	 * Set by pay; callbacks of the startup pass never use it.
	 */
	private GPPayListener listener;

	public void init(Activity activity) {
		
		context = activity;

		if (!(context instanceof Activity)) {
			throw new IllegalArgumentException("payment init context must be activity");
		} else {
			Properties props = new Properties();
			try {
				AssetManager assetManager = activity.getAssets();
				InputStream is = assetManager.open("lk_config.cfg");
				props.load(is);
				is.close();
				pubkey = props.getProperty("ENCODEDPUBLICKEY");
				prepayurl = props.getProperty("PRE_PAY_URL");
				prepaykey = props.getProperty("PRE_PAY_KEY");
				consumUrl = props.getProperty("CONSUME_VERIFY_URL");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// If any of the four keys is missing, or the config file is unreadable (its
			// IOException is only logged), init ends with IllegalArgumentException before the
			// helper is created.
			if (TextUtils.isEmpty(pubkey) || TextUtils.isEmpty(prepayurl)
					|| TextUtils.isEmpty(prepaykey) || TextUtils.isEmpty(consumUrl)) {
				throw new IllegalArgumentException("lk prepay config has problems");
			}
		}

		mHelper = new IabHelper(context, pubkey);

		mHelper.enableDebugLogging(true, TAG);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				isIabHelperSetup = true;
				if (!result.isSuccess()) {
					isIabHelperSetup = false;
					Log.d(TAG, "isIabHelperSetup = " + isIabHelperSetup);
					return;
				}
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Marks the query below as the startup pass, so a failure or an empty inventory is
				// only logged and no purchase starts.
				isPreConsume = true;
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void pay(String productID, String productName, String orderID, String customInfo,
			String amount, String extInfo, GPPayListener listener) {
		
		// Calls within 2 seconds of the last accepted call are dropped without notifying any
		// listener.
		if (isFastClick()) {
			return;
		}

		this.listener = listener;
		if (TextUtils.isEmpty(pubkey) || TextUtils.isEmpty(prepayurl)
				|| TextUtils.isEmpty(prepaykey) || TextUtils.isEmpty(consumUrl)) {
			throw new IllegalArgumentException("lk prepay config has problems");
		}

		// Stored in fields because the prepay and purchase steps read them later on worker
		// threads.
		this.productID = productID;
		this.productName = productName;
		this.orderID = orderID;
		this.customInfo = customInfo;
		this.amount = amount;
		this.extInfo = extInfo;

		// Posted to the main looper, so setup and the query message start from the main thread
		// whatever thread called pay.
		handler.post(new Runnable() {
			@Override
			public void run() {

				Log.d(TAG, "isIabHelperSetup = " + isIabHelperSetup);
				if(!isIabHelperSetup) {
					// Setup is retried when it failed at init; a failed retry reports onPayFailed
					// at once.
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							Log.d(TAG, "Setup finished.  result.isSuccess() = " + result.isSuccess());
							if (!result.isSuccess()) {
								isIabHelperSetup = false;
								Log.d(TAG, "isIabHelperSetup = " + isIabHelperSetup);
								GPPay.this.listener.onPayFailed();
								return;
							}else{
								isIabHelperSetup = true;
								Log.d(TAG, "Setup successful. Querying inventory.");
								handler.sendEmptyMessage(1);
							}
						}
					});				
				}else {
					Log.d(TAG, "already setup...");
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	/**
	 * what 1 starts an inventory query; what 2 consumes the Purchase in obj, and arg1 1 marks a
	 * leftover whose consume result is not reported. Both do nothing once release has cleared
	 * mHelper.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					if (mHelper != null) {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
					break;
				}
				case 2: {
					if (mHelper != null) {
						Purchase purchase = (Purchase) msg.obj;
						// 遗留订单（arg1 == 1）的消耗不回调支付结果
						mHelper.consumeAsync(purchase, msg.arg1 == 1 ? null : new ConsumeFinishListener());
					}					
				}
				default:
			}
		}
	};

	// 订单查询
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public synchronized void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d(TAG, "Query inventory finished. productID = " + productID);
			if (result.isFailure()) {
				// handle error here
				Log.d(TAG, "Failed to query inventory  " + result);
				if (isPreConsume == false) {
					listener.onPayFailed();
				}
				isPreConsume = false;
				return;
			}

			List<Purchase> allPurchases = inventory.getAllPurchases();

			Log.d(TAG, "******************************");
			Log.d(TAG, "allPurchases = " + allPurchases);
			Log.d(TAG, "******************************");

			// Owned purchases are verified and consumed before any new purchase; on a pay query,
			// consumePreInventory then starts the prepay step itself.
			if (allPurchases != null && allPurchases.size() > 0) {
				// 支付时的查询在遗留订单处理后发起购买
				consumePreInventory(allPurchases);
			} else {
				// 首次查询（初始化时）只处理遗留订单，之后的查询才发起购买
				if (isPreConsume == false) {
					consumeCommonInventory();
				}
			}
			isPreConsume = false;
		}
	};

	private synchronized void consumePreInventory(final List<Purchase> purchases) {

		// Captured before the worker starts, because the caller clears isPreConsume right after
		// this returns.
		final boolean isPay = isPreConsume == false;
		new Thread(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < purchases.size(); i++) {

					Purchase purchase = purchases.get(i);
					Log.d(TAG, "******************************");
					Log.d(TAG, "purchase = " + purchase);
					Log.d(TAG, "payload = " + purchase.getDeveloperPayload());
					Log.d(TAG, "json = " + purchase.getOriginalJson());
					Log.d(TAG, "sign = " + purchase.getSignature());
					Log.d(TAG, "******************************");

					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("payload", purchase.getDeveloperPayload());
					paramMap.put("json", purchase.getOriginalJson());
					paramMap.put("sign", purchase.getSignature());

					String preResult = "";
					try {
						preResult = CommonUtils.postByHttp(consumUrl, paramMap, "utf-8");
						Log.d(TAG, "prepay Result = " + preResult);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Purchases are checked in order. The first one rejected, or a failed request
					// (null reply), stops the loop, reports failure on a pay query and skips the
					// new purchase.
					boolean prePayInvalid = CommonUtils.isConsumePayInvalid(preResult);
					if (prePayInvalid) {
						// 消耗产品
						final Message msg = handler.obtainMessage();
						msg.obj = purchase;
						msg.what = 2;
						// Consumed without a ConsumeFinishListener, so leftovers never trigger
						// onPayFinish.
						msg.arg1 = 1;
						handler.sendMessage(msg);
					} else {
						// 支付失败处理
						Log.d(TAG, "prepayinvalid failed");
						if (isPay) {
							listener.onPayFailed();
						}
						return;
					}
				}
				if (isPay) {
					consumeCommonInventory();
				}
			}
		}).start();
	}

	private synchronized void consumeCommonInventory() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				Map<String, String> paramMap = new HashMap<String, String>();
				// customInfo needs at least three colon-separated fields. Example: "g1:x:alice"
				// with product p1 sends userName alice, gatewayId g1 and the sign
				// MD5.getMD5("alice_p1_g1_" + prepaykey).
				paramMap.put("userName", customInfo.split(":")[2]);
				paramMap.put("productId", productID);
				paramMap.put("gatewayId", customInfo.split(":")[0]);
				try {
					// If hashing throws, the error is only logged and the request is sent without
					// a sign field.
					paramMap.put("sign", MD5.getMD5(customInfo.split(":")[2] + "_" + productID + "_" + customInfo.split(":")[0] + "_" + prepaykey));
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				}

				Log.d(TAG, "******************************");
				Log.d(TAG, "开始执行购买请求 prepayUrl = " + prepayurl);
				Log.d(TAG, "purchase = " + paramMap);
				Log.d(TAG, "******************************");

				String prepayResult = "";
				try {
					prepayResult = CommonUtils.postByHttp(prepayurl, paramMap, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A null, unparsable or wrong-length reply reports failure. Otherwise the payload
				// becomes the developer payload that checkPurchase later sends back to the server.
				final String payLoad = CommonUtils.isPrePayInvalid(prepayResult);
				Log.d(TAG, "payLoad = " + payLoad);
				if (payLoad == null) {
					listener.onPayFailed();
				} else {
					// 订单查询后处理逻辑, 这里是应用开始支付商品时调用
					mHelper.launchPurchaseFlow((Activity) context, productID, RC_CHARGE,
							mPurchaseFinishedListener, payLoad);
				}

			}
		}).start();
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public synchronized void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				Log.d(TAG, "Purchase Failed");
				listener.onPayFailed();
			} else {
				Log.d(TAG, "Purchase successful purchase = " + purchase);
				// A success with a null purchase reports nothing to the listener.
				if (purchase != null) {
					checkPurchase(purchase);
				}
			}
		}
	};

	
	private synchronized void checkPurchase(final Purchase purchase) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> paramMap = new HashMap<String, String>();
				
				Log.d(TAG, "payload = " + purchase.getDeveloperPayload());
				Log.d(TAG, "json = " + purchase.getOriginalJson());
				Log.d(TAG, "sign = " + purchase.getSignature());
				
				paramMap.put("payload", purchase.getDeveloperPayload());
				paramMap.put("json", purchase.getOriginalJson());
				paramMap.put("sign", purchase.getSignature());
				
				String prepayResult = "";
				try {
					prepayResult = CommonUtils.postByHttp(consumUrl, paramMap, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				boolean consumePayInvalid = CommonUtils.isConsumePayInvalid(prepayResult);
				if (consumePayInvalid) {
					final Message msg = handler.obtainMessage();
					// arg1 stays 0 from obtainMessage, so the consume attaches
					// ConsumeFinishListener and the listener receives the final result.
					msg.what = 2;
					msg.obj = purchase;
					handler.sendMessage(msg);
				}else {
					listener.onPayFailed();
				}
			}
		}).start();
	}
	
	
	/**
	 * Final step of a new purchase: the outcome of the Play consume, after the server check
	 * passed, decides onPayFinish or onPayFailed.
	 */
	private class ConsumeFinishListener implements IabHelper.OnConsumeFinishedListener {

		@Override
		public synchronized void onConsumeFinished(Purchase purchase, IabResult result) {
		
			Log.d(TAG, "purchase = " + purchase);
			Log.d(TAG, "result = " + result);
			Log.d(TAG, "result.isSuccess() = " + result.isSuccess());
			if (result.isSuccess()) {
				listener.onPayFinish();
			} else {
				listener.onPayFailed();
			}
		}
	}
	
	/**
	 * The activity must forward its results here so the helper can finish the flow launched with
	 * RC_CHARGE and call mPurchaseFinishedListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void release() {

		if (mHelper != null) {
			mHelper.dispose();
		}
		// After this, handler messages are skipped until init creates a new helper.
		mHelper = null;
	}


	/**
	 * 防止2000ms内点击两次以上
	 */
	public boolean isFastClick() {
		long time = System.currentTimeMillis();
		long timeD = time - mLastClickTime;
		// Example: after a call accepted at 10000 ms, a call at 11500 differs by 1500 and is
		// dropped without moving the mark, while one at 12100 is accepted. A difference of 0 or
		// less is also accepted.
		if (0 < timeD && timeD < 2000) {
			return true;
		}

		mLastClickTime = time;

		return false;
	}
}
