/*
 * Wraps the bound in-app billing service so the shop can set up, buy, list owned purchases and
 * consume them, each step ending in a listener call. startSetup binds the service and sets
 * mSetupDone only once billing version 3 is confirmed. launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync all test that flag. A purchase takes two steps: launchPurchaseFlow stores the
 * request code and listener, and handleActivityResult reads them back later. The inventory and
 * consume calls make the service call on a new thread and post the listener call to the main
 * looper.
 */
package jp.belmeria.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for ShopActivity. Every operation
 * reports to its listener: before setup has succeeded, with a failure.
 * Purchases are not checked against the public key here: the game's server verifies them.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	/**
	 * Codes from 0 up come from the billing service itself. The negative codes are this helper's
	 * own, reported where the service gave no usable answer.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_NOT_SET_UP = -1009;

	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	boolean mDebugLog = false;
	boolean mSetupDone = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper whatever thread builds the helper, so the async results reach their
	 * listeners on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Stays -1 until a purchase flow starts. handleActivityResult ignores any result whose request
	 * code differs from the stored one.
	 */
	int mRequestCode = -1;
	/**
	 * Set together with mRequestCode and read in handleActivityResult. It is never cleared, so a
	 * second result with the same code reaches the same listener.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, not ctx itself, so bindService and unbindService use the
		// same context whichever activity built the helper.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The connection's callbacks run later on the main thread, after bindService returns. The
		// setup listener is called from onServiceConnected, or at once below if binding fails.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service unavailable on device."));
					return;
				}
				try {
					// Asks whether API version 3 supports one-time in-app items for this package.
					// Any nonzero answer is passed to the listener as the failure code.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// A dropped connection clears the setup flag, so later calls report not set up
				// until startSetup runs again.
				mService = null;
				mSetupDone = false;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app's billing service.
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false the callbacks never run. So the failure is reported here,
		// and the connection is dropped so that dispose doesn't unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// mServiceConn is cleared when binding fails, so this skips unbinding a connection that
		// never bound.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mSetupDone = false;
		mService = null;
		mServiceConn = null;
	}

	IabResult notSetUp() {
		return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
	}

	static int getResponseCode(Bundle b) {
		// A null bundle counts as a bad response. A bundle without RESPONSE_CODE counts as
		// success, code 0.
		return b == null ? IABHELPER_BAD_RESPONSE : b.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
	}

	/**
	 * Starts Google Play's checkout for the SKU. Its result comes back through the activity's
	 * onActivityResult, which must hand it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			// The empty last argument is the developer payload, so purchases carry none.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The checkout's result returns through the activity once startIntentSenderForResult
			// runs. The request code and listener are stored first so that handleActivityResult
			// can match it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the checkout's result. Returns false when the request code isn't the purchase flow's,
	 * so that the activity handles the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any purchase flow mRequestCode is -1, so a result with a non-negative request
		// code is left to the activity.
		if (requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Null data is reported as a bad response, even when the user cancelled.
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		logDebug("Purchase result: " + resultCode + ", response: " + responseCode);
		// Success needs both RESULT_OK and response code 0. A missing purchase string or
		// signature, or JSON that won't parse, turns it into the bad-purchase failure.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = null;
			try {
				if (purchaseData != null && dataSignature != null) purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data: " + e.getMessage());
			}
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		return true;
	}

	/** Lists the owned purchases off the UI thread and reports them on it. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				// Starts as the not-set-up result, which is what the listener gets when setup
				// hasn't succeeded.
				IabResult result = notSetUp();
				if (mSetupDone) {
					try {
						// The null continuation token asks for the first page, and no continuation
						// token in the reply is followed.
						Bundle b = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
						result = new IabResult(getResponseCode(b), "Refresh inventory");
						if (result.isSuccess()) {
							ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// The data and signature lists are read in step by index. A later
							// purchase of the same SKU replaces the earlier one in the map.
							for (int i = 0; i < data.size(); i++) {
								Purchase p = new Purchase(data.get(i), signatures.get(i));
								inv.mPurchaseMap.put(p.getSku(), p);
							}
						}
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
					}
				}
				final IabResult finalResult = result;
				// inv and the final result are posted to the main looper, so the listener runs on
				// the UI thread although the query ran on this worker thread.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Consumes the purchase off the UI thread and reports on it. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = notSetUp();
				if (mSetupDone) {
					try {
						// Consumption goes by the purchase token. A Purchase whose JSON lacked
						// purchaseToken sends an empty token, since optString gives "" for a
						// missing key.
						int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
