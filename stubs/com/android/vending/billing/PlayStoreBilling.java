/*
 * Stand-in for Google Play's billing service, which can't be had here. It answers unpaid: a
 * checkout ends cancelled by the user and nothing is owned, unless a test's own call to
 * payNextCheckout makes the next checkout paid. A paid checkout owns its purchase until
 * consumePurchase takes its token. The host registers it for the bind intent and hands
 * checkout()'s answer to the activity's onActivityResult, as the Play Store would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreBilling extends IInAppBillingService.Stub
{
	private final Context context;
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private boolean payNext;
	private String sku;
	private String payload;

	public PlayStoreBilling(Context context)
	{
		this.context = context;
	}

	/** Makes the next checkout paid; only a test calls it. */
	public synchronized void payNextCheckout()
	{
		payNext = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		this.sku = sku;
		this.payload = developerPayload;
		Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/** The Play Store's answer to the last checkout, as onActivityResult receives it. */
	public synchronized Intent checkout() throws Exception
	{
		Intent data = new Intent();
		if (!payNext)
		{
			return data.putExtra("RESPONSE_CODE", 1);
		}
		payNext = false;
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("purchaseToken", token).put("developerPayload", payload).toString();
		String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
		owned.put(token, new String[] { sku, json, signature });
		return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values())
		{
			skus.add(p[0]);
			data.add(p[1]);
			signatures.add(p[2]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		// 8 is ITEM_NOT_OWNED.
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
