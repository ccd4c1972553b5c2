/*
 * Connects native code to a Google Play billing wrapper. The static IAB_ entry points are called
 * from native code and forward work to GoogleBillingManager, mostly posted to the UI thread. The
 * listener overrides turn billing results back into an integer event code, an error code and a
 * message, which are delivered through nativeInAppPurchaseEvent on the UI thread. Two static maps
 * hold the shared state: mStaticSkus maps each registered sku to its queried SkuDetails, and
 * mStaticPurchase keeps one unconsumed Purchase per sku until a consume succeeds. Calls therefore
 * need the order init, add skus, query inventory, purchase, consume.
 */
package com.weltara.iab;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.weltara.sdk.tools.ActivityUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single object returned by instance() is registered as the billing listener in IAB_init, and
 * its callbacks work only on the static maps and the static event path.
 */
public class InAppPurchaseManager extends MufGoogleBillingListener {

	private final static String TAG = "InAppPurchaseManager";

	/**
	 * Reached only through nativeInAppPurchaseEvent_Java, which posts the call to the UI thread.
	 */
	private native static void nativeInAppPurchaseEvent(int event_code,
			int error_code, String message);

	// Constant
	private static final int AppStore_Event_Exception = -1;
	
	// Step 1, setup iab result
	private static final int AppStore_Event_BillingSupported = 100;
	private static final int AppStore_Event_BillingNotSupported = -100;

	// Step 2, query result
	private static final int AppStore_Event_QueryInventorySucceeded = 200;
	private static final int AppStore_Event_QueryInventoryFailed = -200;

	// Step 3, purchase result
	private static final int AppStore_Event_PurchaseSucceeded = 300;
	/**
	 * Sent as error_code with a failure event when an exception is caught, and also by
	 * IAB_consumeProduct when the stored purchase is null.
	 */
	private static final int AppStore_Event_PurchaseFailed_Throwable = 0;
	private static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;
	private static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351; //SKU is not exist
	private static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352; //SKU is exist, but the SkuDetails is nil
	private static final int AppStore_Event_PurchaseFailed_Already_Have = -353; //If this SKU is non-consumable product, and user purchased it before, not allow to purchase it again
	private static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;
	private static final int AppStore_Event_PurchaseFailed_Purchase_State_Error = -355; //Purchase state is not PURCHASED
	/**
	 * Used as the event_code for purchase failures, while the -35x values above travel in
	 * error_code to give the reason.
	 */
	private static final int AppStore_Event_PurchaseFailed = -300;

	// Step 4, consume purchase result
	private static final int AppStore_Event_ConsumePurchaseSucceeded = 400;
	private static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401; //No such purchase to consume
	private static final int AppStore_Event_ConsumePurchaseFailed = -400;

	/**
	 * Holds every sku registered through IAB_addSku or IAB_AddSubscription. The value stays null
	 * until onQuerySuccess stores its SkuDetails, and that callback may also add skus the query
	 * returned.
	 */
	private static HashMap<String, SkuDetails> mStaticSkus = new HashMap<String, SkuDetails>();
	/**
	 * Keyed by the first sku of a purchase. Entries are added in onPurchaseSuccess and removed
	 * only in onConsumeSuccess.
	 */
	private static HashMap<String, Purchase> mStaticPurchase = new HashMap<String, Purchase>();

	public static boolean isDebugMode = false; 
	/**
	 * Stays -1 until GetGooglePlayVersion succeeds.
	 */
	private static long mGooglePlayStoreVersion = -1;

	/**
	 * Posts the native call through SafeRunTaskOnUIThread, so events reach native code on the UI
	 * thread whichever thread the billing callback ran on.
	 */
	public static void nativeInAppPurchaseEvent_Java(final int event_code,
			final int error_code, final String message) {

		SafeRunTaskOnUIThread(new Runnable() {
			public void run() {
				nativeInAppPurchaseEvent(event_code, error_code, message);
			}
		});

	}


	/**
	 * Reads the versionCode of the com.android.vending package. If the package is missing, it only
	 * prints the stack trace and keeps the previous value.
	 */
	public static void GetGooglePlayVersion(){
		try {
			mGooglePlayStoreVersion = GetCurrentActivity().getPackageManager().getPackageInfo( "com.android.vending", 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

	public static void IAB_setDebugMode(boolean IsDebugMode){
		isDebugMode = IsDebugMode;
	}

	public static void IAB_init(String APP_ID, String AppStore_ID) {
		try{
			// On the UI thread, the store version is refreshed and the singleton is registered as
			// listener before build(), so setup results arrive at onSetupSuccess, onSetupFailed or
			// onFail with tag SETUP.
			SafeRunTaskOnUIThread(new Runnable() {
				public void run() {
					GetGooglePlayVersion();
					GoogleBillingManager
							.getInstance()
							.SetMufGoogleBillingListener(
									InAppPurchaseManager.instance())
							.build(GetCurrentActivity());
				}
			});
		}
		catch (Throwable e) {
			// Exceptions are reported as AppStore_Event_Exception with the message text, or with a
			// fixed fallback text when the message is null.
			if(e.getMessage()!=null){
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, e.getMessage());
			}
			else{
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_init unkown error");
			}
		}
	}

	public static void IAB_addSku(final String sku) {
		try{
			SafeRunTaskOnUIThread(new Runnable() {
				public void run() {
					// Duplicates are ignored, so adding a sku again never overwrites SkuDetails
					// that a query has already filled in.
					if(mStaticSkus.containsKey(sku))
					{
						return;
					}
					// The null placeholder marks the sku as known, and IAB_purchaseProduct reports
					// SKU_Is_Nil for it until a query fills it in.
					mStaticSkus.put(sku, null);
					GoogleBillingManager.getInstance().AddSku(sku);
				}
			});
		}catch (Throwable e) {
			if(e.getMessage()!=null){
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, e.getMessage());
			}
			else{
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_addSku unkown error");
			}
		}
	}

	//IS Subscribe
	public static void  IAB_IsSubscriptionSupport() {
		try{
			SafeRunTaskOnUIThread(new Runnable() {
				public void run() {
					GoogleBillingManager.getInstance().isSubscriptionSupport();
				}
			});
		}catch (Throwable e) {
			if(e.getMessage()!=null){
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, e.getMessage());
			}
			else{
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_IsSubscriptionSupport unkown error");
			}
		}
	}
	//ADD Subscribe
	public static void IAB_AddSubscription(final String sku) {
		try{
			SafeRunTaskOnUIThread(new Runnable() {
				public void run() {
					// This shares mStaticSkus with IAB_addSku, so a sku already added as a product
					// is skipped here and never passed to AddSubscription.
					if(mStaticSkus.containsKey(sku))
					{
						return;
					}
					mStaticSkus.put(sku, null);
					GoogleBillingManager.getInstance().AddSubscription(sku);
				}
			});
		}catch (Throwable e) {
			if(e.getMessage()!=null){
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, e.getMessage());
			}
			else{
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_AddSubscription unkown error");
			}
		}
	}

	public static void IAB_queryInventory() {
		try{
			SafeRunTaskOnUIThread(new Runnable() {
				public void run() {
					// Results come back later through onQuerySuccess, or through onFail with tag
					// QUERY.
					GoogleBillingManager.getInstance().queryInventory();
				}
			});
		}catch (Throwable e) {
			if(e.getMessage()!=null){
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, e.getMessage());
			}
			else{
				InAppPurchaseManager.nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_queryInventory unkown error");
			}
		}
	}

	public static void IAB_purchaseProduct(final String sku,
			final String TransactionId) {
		try{
			// Unlike the calls above, this runs on the calling thread and reads the maps directly.
			// Subscriptions re-read the store version before each purchase.
			if(GoogleBillingManager.getInstance().IsSubscription(sku)){
				GetGooglePlayVersion();
			}

			//Check if user has bought
			if(mStaticPurchase.containsKey(sku) && !GoogleBillingManager.getInstance().IsSubscription(sku)){
				// A non-subscription sku still held in mStaticPurchase was bought and not yet
				// consumed, so a second purchase is refused. Subscriptions skip this check.
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Already_Have, sku);
				return;
			}

			if (!mStaticSkus.containsKey(sku)) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_No_Such_SKU, sku);
				return;
			}

			// Example: IAB_addSku("gem") followed by a purchase before onQuerySuccess has run
			// finds the null placeholder and reports -352.
			SkuDetails detail = mStaticSkus.get(sku);
			if (detail == null) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_SKU_Is_Nil, sku);
				return;
			}

			// The result arrives later through onPurchaseSuccess, or through onFail with tag
			// PURCHASE.
			GoogleBillingManager.getInstance().purchase(GetCurrentActivity(), detail, TransactionId);

		} catch (Throwable e) {
			if (e.getMessage() != null) {
				// This sends e.toString(), which includes the exception class name, rather than
				// getMessage().
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, e.toString());
			} else {
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable,
								"IAB_purchaseProduct exception");
			}
		}
	}

	public static void IAB_consumeProduct(final String sku) {
		try{
			// Runs on the calling thread. Success is reported from onConsumeSuccess, which also
			// removes the map entry.
			if (!mStaticPurchase.containsKey(sku)) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase, sku);
				return;
			}

			Purchase purchase = mStaticPurchase.get(sku);
			if (purchase == null) {
				// A sku mapped to null reports error code 0 with a text message, instead of -401.
				nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_PurchaseFailed_Throwable,
						sku + " Purchase is nil");
				return;
			}

			GoogleBillingManager.getInstance().comsumeProduct(purchase);

		} catch (Throwable e) {
			if (e.getMessage() != null) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, e.toString());
			} else {
				nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_PurchaseFailed_Throwable,
								"IAB_consumeProduct exception");
			}
		}
	}



	/**
	 * Uses the current activity's runOnUiThread when one exists. Without an activity, it runs the
	 * task inline if already on the main thread and otherwise posts it to a main-looper Handler. A
	 * thrown error is only logged, and the task then does not run.
	 */
	private static void SafeRunTaskOnUIThread(Runnable task) {
		try {
			Activity currAct = GetCurrentActivity();
			if (currAct != null) {
				currAct.runOnUiThread(task);
			} else if (Thread.currentThread() == Looper.getMainLooper()
					.getThread()) {
				task.run();
			} else {
				new Handler(Looper.getMainLooper()).post(task);
			}
		} catch (Throwable e) {
			Log.e(TAG,
					"SafeRunTaskOnUIThread, Throwable: " + e.toString());
		}
	}

	// Unity's current activity if available, otherwise the one tracked by ActivityUtil
	private static Activity GetCurrentActivity() {
		Activity currAct = null;
		try {
			Class<?> unityPlayerClass = Class
					.forName("com.unity3d.player.UnityPlayer");
			if (null != unityPlayerClass) {
				Field actField = unityPlayerClass
						.getDeclaredField("currentActivity");
				actField.setAccessible(true);
				// The field is static, so the class object passed as receiver is ignored. A
				// missing class or field lands in the catch and falls back to ActivityUtil.
				currAct = (Activity) actField.get(unityPlayerClass);
			}
		} catch (Throwable e) {
			Log.w(TAG,
					"GetCurrentActivity, 1, Throwable: " + e.toString());
		}

		if (null == currAct) {
			try {
				currAct = ActivityUtil.getInstance().getCurrentActivity();
			} catch (Throwable e) {
				Log.e(TAG,
						"GetCurrentActivity, 2, Throwable: " + e.toString());
			}
		}

		// May be null when neither source yields an activity.
		return currAct;
	}

	//Implement GoogleBillingManager callback interface
	private static InAppPurchaseManager _instance;

	/**
	 * Created on first call, and IAB_init passes it to the billing manager as listener.
	 */
	public static InAppPurchaseManager instance() {
		if (_instance == null){
			_instance = new InAppPurchaseManager();
		}

		return _instance;
	}


	@Override
	public void onQuerySuccess(List<SkuDetails> skuDetails) {
		try{
			JSONObject json = new JSONObject();
			JSONArray skuArray = new JSONArray();
			// Each returned SkuDetails replaces its placeholder. An empty list still sends
			// QueryInventorySucceeded with an empty skus array.
			for (SkuDetails sku : skuDetails) {
				mStaticSkus.put(sku.getSku(), sku);

				JSONObject skuJson = new JSONObject();
				skuJson.put("sku", sku.getSku());
				skuJson.put("price", sku.getPrice());
				skuJson.put("title", sku.getTitle());
				skuJson.put("desc", sku.getDescription());
				skuJson.put("currencyCode", sku.getPriceCurrencyCode());
				// Sent as a string, where 990000 micros means 0.99 in the currency named by
				// currencyCode.
				skuJson.put("priceAmountMicros", String.valueOf(sku.getPriceAmountMicros()));
				skuArray.put(skuJson);
			}

			json.put("skus", skuArray);

			//return the sku json string
			nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventorySucceeded, 0, json.toString());
		} catch (Throwable e) {
			// A failure while building the JSON reports QueryInventoryFailed, but skus stored
			// before the failure stay in the map.
			if (e.getMessage() != null) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0, e.toString());
			} else {
				nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0, "onQuerySuccess exception");
			}
		}
	}

	@Override
	public void onPurchaseSuccess(Purchase purchase) {
		try{
			// Only the first sku of the purchase is used as the map key.
			String sku = purchase.getSkus().get(0);
			// 已经包含了这个商品，不需要回调，由消耗的地方去消耗
			if (mStaticPurchase.containsKey(sku)) {
				// Native code hears about only the first purchase of a sku until it is consumed.
				return;
			}

			// Stored before the event is sent, so IAB_consumeProduct can find it as soon as native
			// code reacts.
			mStaticPurchase.put(sku, purchase);

			JSONObject json = new JSONObject();
			json.put("signature", purchase.getSignature());
			json.put("sku", sku);
			json.put("timeStamp", purchase.getPurchaseTime());
			json.put("originalJson", purchase.getOriginalJson());
			// The account identifier followed by the profile identifier, joined with no separator.
			json.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedAccountId() + purchase.getAccountIdentifiers().getObfuscatedProfileId());
			json.put("orderId",purchase.getOrderId());

			String message = json.toString();
			// send success signal.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded,0,message);
			} else {
				// Any state other than PURCHASED is still sent with the success event_code but
				// carries -355 as error_code, and the purchase stays stored.
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded,AppStore_Event_PurchaseFailed_Purchase_State_Error ,message);
			}
		} catch (Throwable e) {
			if (e.getMessage() != null) {
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable,e.toString());
			} else {
				nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable,"onPurchaseSuccess exception");
			}
		}
	}

	@Override
	public void onSetupSuccess() {
		nativeInAppPurchaseEvent_Java(AppStore_Event_BillingSupported,0, "");
	}

	@Override
	public void onSetupFailed(String msg) {
		nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported,0, msg);
	}

	@Override
	public void onBillingServiceDisconnected() {
		// A lost connection is reported with the same event code as a failed setup.
		nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported,0, "Service Disconnected");
	}

	@Override
	public void onConsumeSuccess(String token) {
		// Looks for the stored purchase whose token matches, so a null or unknown token sends no
		// event. The entry is removed just before break, so iteration never continues over the
		// changed map.
		for (Purchase purchase : mStaticPurchase.values()) {
			if (token != null && token.equals(purchase.getPurchaseToken())) {
				String sku = purchase.getSkus().get(0);
				
				//return the consume purchase succeeded result
				nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseSucceeded, 0, sku);
				
				mStaticPurchase.remove(sku);
				break;
			}
		}
	}



	@Override
	public void onFail(GoogleBillingManager.GoogleBillingTag tag, int code, String msg) {
		// Maps the failing step to its event_code and passes the billing code through as
		// error_code. Any tag other than these four sends nothing.
		if (tag == GoogleBillingManager.GoogleBillingTag.QUERY) {
			nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed,
					code, msg);
		} else if (tag == GoogleBillingManager.GoogleBillingTag.PURCHASE) {
			nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, code,msg);
		} else if (tag == GoogleBillingManager.GoogleBillingTag.SETUP) {
			nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, code, msg);
		}
		else if(tag == GoogleBillingManager.GoogleBillingTag.COMSUME)
		{
			nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed,
					code, msg);
		}
	}

	@Override
	public void onError(GoogleBillingManager.GoogleBillingTag tag, String msg) {
		// Errors without a code reach native code with error_code 0.
		onFail(tag, 0, msg);
	}

}
