/*
 * Runs Google Play in-app billing for a shop and checks each purchase with a callback server
 * before consuming it. onCreate sets up the billing helper and, once setup succeeds, loads owned
 * purchases into mPurchase. requestBilling builds the result dialog, gives mHttpClient its target
 * and launches the purchase flow; onActivityResult hands the reply to the helper, which calls
 * mPurchaseFinishedListener. That listener verifies through verifyDeveloperPayload, consumes the
 * purchase and records a status in _shop_active, which reaches shop_active only when the user taps
 * OK. VerifyPurchase rechecks and consumes purchases still owned.
 */
package jp.belmeria.googleplay;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.List;

import jp.belmeria.googleplay.util.IabHelper;
import jp.belmeria.googleplay.util.IabResult;
import jp.belmeria.googleplay.util.Inventory;
import jp.belmeria.googleplay.util.Purchase;
import jp.belmeria.networkstatus.NetworkStatusActivity;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)  
public class ShopActivity extends NetworkStatusActivity {
	HashMap<String, String> mSKU;

	static final String TAG = "ShopActivity";

	boolean mIsPremium = false;

	boolean mSubscribedToInfiniteGas = false;

	String product_prefix;
	String callback_url;
	String msg_success;
	String msg_cancel;
	String msg_error;
	String msg_cnt;
	int _verify_purchase;
	/**
	 * Holds the next verification request; replaced after every run because a started Thread
	 * cannot be started again.
	 */
	HttpVerifyThread mHttpClient;

	/**
	 * _shop_active holds the last purchase outcome (2 success, 3 cancel or failed check) and is
	 * copied into shop_active by the dialog's OK button; shop_active is what GetActive reports,
	 * and requestBilling sets it to 1 while a purchase is under way.
	 */
	int _shop_active = 0;
	int shop_active = 0;
	void SetBaseUrl(String pCallback_url, String pProduct_prefix) {
		callback_url = pCallback_url;
		product_prefix = pProduct_prefix;
	}

	void SetMessage(String pMsg_success, String pMsg_cancel, String pMsg_error) {
		msg_success = pMsg_success;
		msg_cancel = pMsg_cancel;
		msg_error = pMsg_error;
		// msg_cnt stays this empty literal until verifyDeveloperPayload stores a nonzero count,
		// which the purchase listener requires before it treats a purchase as verified.
		msg_cnt = "";
	}
	void SetActive(int active) {
		shop_active = active;
	}
	int GetActive() {
		return shop_active;
	}

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;
	AlertDialog dialog;

	// The helper object
	IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions we own
	List<Purchase> mPurchase;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");

			// VerifyPurchase reads this list, so if the query failed or has not finished,
			// mPurchase stays null and VerifyPurchase finds nothing.
			mPurchase = inventory.getAllPurchases();
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			String mess;
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				_shop_active = 3;
				mess=msg_cancel;
				OpenDialog(mess);
				return;
			}

			// A purchase counts as verified only when the server check returns true and a count
			// has been stored in msg_cnt.
			if (!verifyDeveloperPayload(purchase) || msg_cnt == "") {
				Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				_shop_active = 3;
				mess=msg_cancel;
				OpenDialog(mess);
				return;
			}

			Log.d(TAG, "Purchase successful.");
			// consume the product
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			// set message
			mess=String.format(msg_success, msg_cnt);
			_shop_active = 2;
			OpenDialog(mess);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				Log.d(TAG, "Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	public void onCreate(Bundle saveInstanceState){
		Log.d(TAG, "onCreate");
		super.onCreate(saveInstanceState);
		mHttpClient = new HttpVerifyThread();

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = ""; //PUBLIC KEY

		// Some sanity checks to see if the developer (that's you!) really followed the
		// instructions to run this sample (don't put these checks on your app!)
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}
		if (getPackageName().startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}
		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		Log.e(TAG, "shop.onDestroy");
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The helper takes replies to its own purchase flow (RC_REQUEST) and then calls
		// mPurchaseFinishedListener; other results go to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	/**
	 * Sends the purchase to the callback server for verification.
	 * Returns false when no result was received, the reply has no valid code,
	 * or an error occurred; otherwise true.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO) 
	boolean verifyDeveloperPayload(Purchase p) {
		// Blocks the caller until the HTTP thread finishes. SetParam must already have been called
		// on mHttpClient, since only the purchase data is set here.
		try{
			mHttpClient.SetData(p.getOriginalJson(), p.getSignature());
			mHttpClient.start();
			mHttpClient.join();
			String ret = mHttpClient.getResult();
			// A finished Thread cannot be restarted, so a fresh one is prepared for the next call;
			// its parameters are empty until SetParam runs again.
			mHttpClient = new HttpVerifyThread();

			Log.d(TAG, "http:" + ret);
			if (ret != null) {
				if (ret.length() == 0) {
					Log.e(TAG, "no result received");
					return false;
				}
				// A reply such as {"code":"0","cnt":"3"} stores "3" in msg_cnt and returns true. A
				// missing key or a non-numeric value throws, is caught below and gives false, as
				// do an empty body and a null result.
				JSONObject root = new JSONObject(ret);
				String code = root.getString("code");

				if (code == null) {
					Log.e(TAG, "code is invalid " + ret);
				} else if (Integer.parseInt(code) != 0) {
					Log.e(TAG, "error code " + ret);
					return true;
				} else {
					String cnt = root.getString("cnt");

					if (cnt == null) {
						Log.e(TAG, "cnt is invalid " + ret);
						return true;
					}
					if (Integer.parseInt(cnt) == 0) {
						Log.e(TAG, "error cnt " + ret);
						return true;
					}
					msg_cnt=cnt;
					Log.d(TAG, "Buy cnt " + msg_cnt);
					return true;
				}
			}
		}catch(Exception e) {
			Log.e(TAG, "Exception:" + e.getMessage().toString());
		}
		return false;
	}

	/**
	 * Requires requestBilling to have created dialog first; posting to the UI thread lets this be
	 * called from any thread.
	 */
	void OpenDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.setMessage(message);
				dialog.show();
			}
		});
	}

	public void requestBilling(String item_code, String session) {
		// 開始まで時間がかかるので表示
		SetActive(1);

		// The dialog is built on the UI thread, so it may not exist yet when launchPurchaseFlow
		// starts below; OpenDialog posts to the same thread later, after the purchase returns.
		runOnUiThread(new Runnable() {
			public void run() {
				// ダイアログ生成
				dialog = new AlertDialog.Builder(ShopActivity.this)
				.setTitle("ショップ")
				.setMessage("")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Applies the stored outcome, so a caller polling GetActive sees it only
						// once the message is acknowledged.
						SetActive(_shop_active);	
					}
				})
				.create();

				// KEYCODE_BACKボタンを無視(対処療法)
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch(keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
							return true;
						case KeyEvent.KEYCODE_BACK:
							// Back is passed to the activity and consumed, so it never dismisses
							// the dialog without OK; search is swallowed.
							dispatchKeyEvent(event);
							return true;
						default:
							return false;
						}
					}
				});
			}
		});

		mHttpClient.SetParam(callback_url, product_prefix, session, item_code);
		// The store SKU is the prefix followed by the item code, e.g. prefix "shop_" and code
		// "gem10" give "shop_gem10".
		String sku = product_prefix + item_code;
		mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener);
	}

	public void SetSKU(String pSKU)
	{
		SetActive(0);
		HashMap<String, String> items = new HashMap<String, String>();

		// Each comma-separated entry maps to itself; duplicates collapse and an empty input yields
		// one empty entry.
		String[] il = pSKU.split(",");

		for (String it : il) {
			items.put(it, it);
			Log.d(TAG, "item: " + it);
		}

		mSKU = items;
	}

	/**
	 * _verify_purchase is 0 while this runs and 1 after, even with no inventory; each HTTP check
	 * blocks this thread in turn.
	 */
	void VerifyPurchase(String session) {
		_verify_purchase = 0;
		if (mPurchase != null) {
			for (final Purchase p : mPurchase) {
				Log.d(TAG, "+++ SKU +++ " + p.getSku() + " " + p.getPurchaseTime() + " " + p.getPurchaseState());
				// State 0 is a completed purchase; canceled or refunded ones are skipped.
				if (p.getPurchaseState() == 0) {
					String sku = p.getSku();
					// The full SKU, prefix included, is sent as item_code.
					String item_code = sku;

					Log.d(TAG, "VerifyPurchase: " + item_code);

					mHttpClient.SetParam(callback_url, product_prefix, session, item_code);
					boolean ret = verifyDeveloperPayload(p);

					Log.d(TAG, "VerifyPurchase: ret " + ret);
					if (ret) {
						// Consumption is started on the UI thread and only for purchases whose
						// check returned true.
						runOnUiThread(new Runnable() {
							public void run() {
								mHelper.consumeAsync(p, mConsumeFinishedListener);
							}
						});
					}
				}
			}
		}
		_verify_purchase = 1;
	}

	int isVerifyPurchase()
	{
		return _verify_purchase;
	}

}
