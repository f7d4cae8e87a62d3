/*
 * Lets Unity scripts drive the shop: every method except isCreate and Destroy casts
 * UnityPlayer.currentActivity to ShopActivity and forwards the call. The constructor tries that
 * cast once and records in mInit whether it succeeded, which isCreate reports. Buy only starts a
 * purchase; its outcome is polled with GetActive, and the end of VerifyPurchase with
 * isVerifyPurchase.
 */
package jp.belmeria.googleplay;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ShopPlugin {

	boolean mInit = false;

	
	public ShopPlugin() {
		try {
			// Only the cast matters; if it fails, the running activity is not the shop and mInit
			// stays false.
			ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		}catch (ClassCastException e) {
			Log.e("ShopPlugin", e.getMessage().toString());
			Log.e("ShopPlugin", "not install ShopPlugin");
			return;
		}
		
		mInit = true;
	}

	public boolean isCreate()
	{
		return mInit;
	}
	
	public void Destroy()
	{
		
	}
	void SetBaseUrl(String pCallback_url, String pProduct_prefix) {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		a.SetBaseUrl(pCallback_url, pProduct_prefix);
	}

	void SetMessage(String pMsg_success, String pMsg_cancel, String pMsg_error) {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		a.SetMessage(pMsg_success, pMsg_cancel, pMsg_error);
	}

	int Buy(String item_code, String session) {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		Log.d("ShopPlugin", "Buy item_code: " + item_code);
		a.requestBilling(item_code, session);
		// Always 0; the outcome arrives later through GetActive (2 success, 3 cancel or failed
		// check).
		return 0;
	}

	void SetActive(int pActive) {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		a.SetActive(1);	// 呼び出し時に必ず表示
	}
	
	int GetActive() {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		return a.GetActive();
	}

    public void Init(String parent, String pSKU)
    {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	a.SetSKU(pSKU);
    }

    void VerifyPurchase(String session)
    {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		// Runs synchronously on the caller's thread and waits for each server check.
		a.VerifyPurchase(session);
    }
    
    int isVerifyPurchase()
    {
		ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		return a.isVerifyPurchase();
    }
}
