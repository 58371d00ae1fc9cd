/*
 * Static bridge between the game and one plugin SDK object held in mPluginInterface. onCreate must
 * run first: it initialises the plugin against SUtility.gCurActivity and attaches the pay,
 * account-switch and relation callbacks. The lifecycle methods then forward each Activity event
 * unchanged. Login results come back through mLoginCallback, which turns a success payload into a
 * script string for SUtility.excFromUIThread. On state -1 it logs out, waits and retries using the
 * activity and extra info that login saved in mTmpAParam and mTmpSParam. Each forwarding method
 * catches Exception and Error and only prints them, so plugin failures never reach the caller.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import com.lk.sdk.BasePluginInterface.Callback;
import com.lk.sdk.BasePluginInterface.ShareInfo;
import com.lk.sdk.PluginInterface;
import com.lk.sdk.listener.LKRelListener;

import java.io.File;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class SSDK {
	public static boolean bGCManagerInited = false;
	/**
	 * Charset name passed to the ini reader in feedback.
	 */
	public static String Language = "UTF-8";
	/**
	 * Single plugin instance shared by every static method; it is created when the class loads,
	 * but the SDK is only initialised once onCreate runs.
	 */
	private static PluginInterface mPluginInterface = new PluginInterface();
	/**
	 * Last arguments given to login, kept with mTmpAParam so mLoginCallback can repeat the same
	 * login when it gets state -1.
	 */
	public static String mTmpSParam = "";
	public static Activity mTmpAParam = null;

	public static void onCreate(){
		try {
			// Reads SUtility.gCurActivity, so that activity must be set before onCreate; init's
			// result is only logged, and the setters below run straight after without waiting for
			// it.
			mPluginInterface.init(SUtility.gCurActivity, "127", new Callback() {

				@Override
				public void onFinish(int state, String desc) {
					Log.d("Sog", state + ":" + desc);
				}
			});
			mPluginInterface.onCreate();

			mPluginInterface.setPayCallback(new Callback() {

				@Override
				public void onFinish(int state, String desc) {
					Log.d("PayCallback", state + ":" + desc);
				}
			});
			Log.d("Sog", "Pay callback seted");

			mPluginInterface.setSwitchAccountCallBack(new Callback() {

				@Override
				public void onFinish(int state, String desc) {
					Log.d("SwitchAccount", state + ":" + desc);
					// Sends the script OnSdkEvent.Leave() to the game whatever state the account
					// switch reports.
					SUtility.excFromUIThread("OnSdkEvent.Leave()");
				}
			});
			Log.d("Sog", "setSwitchAccountCallBack seted");

			// Relation results are only printed to standard output; nothing is passed on to the
			// game.
			mPluginInterface.setRelaListener(new LKRelListener() {
				
				@Override
				public void onRelSuccess(String arg0, String arg1) {
					System.out.println("onRelSuccess...................arg0 = " + arg0 +"  arg1 = "+arg1);
				}
				
				@Override
				public void onRelFailed() {
					System.out.println("onRelFailed......................");
				}
			});
			Log.d("Sog", "setRelaListener seted");

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	public static void init(Activity av, String szPlatform) {
	}
	
	/**
	 * These lifecycle hooks each forward one Activity callback unchanged, so the hosting activity
	 * must call them from its own matching callbacks.
	 */
	public static void onResume() {
		try {
			mPluginInterface.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	public static void onPause() {
		try{
			mPluginInterface.onPause();
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
		
	}

	public static void onStop() {
		try{
			mPluginInterface.onStop();
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}		
	}

	public static void onStart() {
		try{
			mPluginInterface.onStart();
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}		
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try{
			mPluginInterface.onActivityResult(requestCode, resultCode, data);
	    } catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}	
	}

	public static void onNewIntent(Intent intent) {
		try{
			mPluginInterface.onNewIntent(intent);
	    } catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	public static void onDestroy() {
		try{
			mPluginInterface.onDestroy();
	    } catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}		
	}

	/**
	 * Shared login handler: state 0 is success with a JSON payload, state -1 starts a relogin, and
	 * any other state is only logged.
	 */
	public static Callback mLoginCallback = new Callback() {
		@Override
		public void onFinish(int state, String data) {
			// data carries the login token, so only the state is logged
			Log.d("Sog", String.valueOf(state));
			if (state == 0) {
				try {
					// Payload must hold the string fields uid and token; if either is missing,
					// JSONException is printed and no script is sent.
					JSONObject jsonParser = new JSONObject(data);
					String szUid = jsonParser.getString("uid");
					String szToken = jsonParser.getString("token");
					// Example: uid 42 and token abc give the script OnSdkEvent.Notify('42=abc'),
					// with both values inserted as they are.
					String szScript = String.format("OnSdkEvent.Notify('%s=%s')", szUid, szToken);
					SUtility.excFromUIThread(szScript);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			else if (state == -1) {
				try {
					// Retry path: log out, sleep 3000 ms on whatever thread delivered the
					// callback, then log in again with the saved arguments and this same callback,
					// so each further -1 repeats the cycle.
					SSDK.logout("");
					Thread.sleep(3000);
					SSDK.mPluginInterface.login(SSDK.mTmpAParam, SSDK.mTmpSParam, SSDK.mLoginCallback);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e){
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Stores the arguments before calling the plugin, so a later -1 result can repeat exactly this
	 * login.
	 */
	public static void login(Activity av, String szExtInfo) {
		try{
			Log.d("SDK", "login....");
			mTmpAParam = av;
			mTmpSParam = szExtInfo;
			mPluginInterface.login(av, szExtInfo, mLoginCallback);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	public static void logout(String useless) {
		try{
			// The argument goes straight to the plugin; the logout result is only logged.
			mPluginInterface.logout(useless, new Callback() {

				@Override
				public void onFinish(int state, String desc) {
					Log.d("Sog", state + ":" + desc);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	public static void setAuth(String token, String userName)
	{
		try{
			mPluginInterface.setAuth(token, userName);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	/**
	 * All nine values reach the plugin unchanged; the payment result arrives through the pay
	 * callback set in onCreate.
	 */
	public static void pay(String orderId, String amount,
			String customInfo, String productName, String productDesc,
			String productId, String rate, String notifyURL,
			String ext) {

		try{
			mPluginInterface.pay(orderId, amount, customInfo, productName,
					productDesc, productId, rate, notifyURL, ext);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	public static void userCenter(String useless) {
		try{
			mPluginInterface.userCenter(useless);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	public static void enterBBS(String useless) {
		try{
			mPluginInterface.enterBBS(useless);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads values from the Param section of users/feedback.ini under SUtility.getDataPath() and
	 * dispatches on cmd. entergame and createrole send role JSON, invokefb, fblike and invokegp
	 * call the matching plugin action, share builds a ShareInfo, and webex opens a URL. Any other
	 * cmd reads the file and does nothing more.
	 */
	public static void feedback(String cmd) {
		try{
			SUtility.SIniReader reader = new SUtility.SIniReader(SUtility.getDataPath() + File.separator + "users" + File.separator + "feedback.ini",Language);
			String sRoleName = reader.getValue("Param", "RoleName");
			reader.getValue("Param", "AccId");
			String sAccName = reader.getValue("Param", "AccName");
			String sSvrName = reader.getValue("Param", "ZoneName");
			String sRoleLv = reader.getValue("Param", "RoleLv");
			String sSvrId = reader.getValue("Param", "ZonId");
			String sVipLv = reader.getValue("Param", "VipLv");
			String sUnion = reader.getValue("Param", "League");
			String sBalence = reader.getValue("Param", "IB");
			
			// Role id is the CRC32 of the role name's bytes in the platform default charset, an
			// unsigned 32-bit value from 0 to 4294967295, so the same name always gives the same
			// id.
			CRC32 CRCHelper = new CRC32();
			CRCHelper.update(sRoleName.getBytes());
			long nRoleId = CRCHelper.getValue();
			if(cmd.equals("entergame")) {
				// Same fields as the createrole branch; only the plugin method differs. If a put
				// throws, the JSON built so far is still sent.
				JSONObject json = new JSONObject();
				try {
					json.put("roleName", sRoleName);
					json.put("roleId", String.format("%d" , nRoleId));
					json.put("serverName", sSvrName);
					json.put("roleLevel", sRoleLv);
					json.put("vipLevel", sVipLv);
					json.put("roleUnion", sUnion);
					json.put("roleBalance", sBalence);
					json.put("userName", sAccName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d("SOG", "SDK EnterGame");
				Log.d("SOG", json.toString());
				// Zone id travels as a separate argument, not inside the JSON.
				mPluginInterface.enterGame(sSvrId, json.toString());
			} else if(cmd.equals("createrole")) {
				JSONObject json = new JSONObject();
				try {
					json.put("roleName", sRoleName);
					json.put("roleId", String.format("%d" , nRoleId));
					json.put("serverName", sSvrName);
					json.put("roleLevel", sRoleLv);
					json.put("vipLevel", sVipLv);
					json.put("roleUnion", sUnion);
					json.put("roleBalance", sBalence);
					json.put("userName", sAccName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d("SOG", "SDK CreateRole");
				Log.d("SOG", json.toString());
				mPluginInterface.createRole(sSvrId, json.toString());
			} else if(cmd.equals("invokefb")) {
				Log.d("SOG", "SDK invokeFB");
				mPluginInterface.invokeFB();
			} else if(cmd.equals("fblike")) {
				Log.d("SOG", "SDK FBLike");
				mPluginInterface.openFBApp();
			} else if(cmd.equals("invokegp")) {
				Log.d("SOG", "SDK invokeGP");
				mPluginInterface.invokeGP();
			} else if(cmd.equals("share")) {
				Log.d("SOG", "SDK share");
				// Share fields come from the same Param section; ShareType and ExtJson go to the
				// plugin beside the ShareInfo.
				String sTitle = reader.getValue("Param", "Titile");
				reader.getValue("Param", "Content");
				String sUrl = reader.getValue("Param", "ShareUrl");
				String sSubTitle = reader.getValue("Param", "SubTitle");
				String sImageUrl = reader.getValue("Param", "ImageUrl");
				String sType = reader.getValue("Param", "ShareType");
				String sJSon = reader.getValue("Param", "ExtJson");
				
				ShareInfo shareInfo = new ShareInfo();
				shareInfo.setShareUrl(sUrl);
				shareInfo.setImageUrl(sImageUrl);
				shareInfo.setTitle(sTitle);
				shareInfo.setSubTitle(sSubTitle);
				mPluginInterface.share(sType, shareInfo, sJSon);
			} else if(cmd.equals("webex")) {
				Log.d("SOG", "SDK webex");
				String sURL = reader.getValue("Param", "WebURL");
				// Opens WebURL with a plain VIEW intent from SUtility.gCurActivity; if no app can
				// handle it, the exception is printed.
				Intent intent = new Intent();
	            intent.setAction("android.intent.action.VIEW");    
	            Uri content_url = Uri.parse(sURL);   
	            intent.setData(content_url);  
	            SUtility.gCurActivity.startActivity(intent);	
			}
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns 1 once the deinit request reached the plugin without throwing, and 0 otherwise. The
	 * callback later sends OnSdkEvent.UserExit() to the game whatever its state.
	 */
	public static int deinit() {
		int ret = 0;
		try{
			mPluginInterface.deinit(new Callback() {

				@Override
				public void onFinish(int state, String desc) {
					Log.d("Sog", state + ":" + desc);
					SUtility.excFromUIThread("OnSdkEvent.UserExit()");
				}
			});
			ret = 1;
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
		return ret;
	}
	public static void onConfigChged(Configuration config) {

	}
}
