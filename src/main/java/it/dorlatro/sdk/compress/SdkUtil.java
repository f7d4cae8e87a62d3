package it.dorlatro.sdk.compress;

import android.util.Log;

import java.util.SortedMap;
import java.util.TreeMap;

/*
 * 		SdkUtil
 * 		Addresses, common parameters and logging for the SDK
 */
final class SdkUtil
{
	static final String TAG = "DorlaTroSdk";

	/**
	 * The server's base address, SdkConfig.serverAddress (host, port and any base path), and
	 * the path, over https while SdkConfig.httpsEnabled.
	 */
	static String buildUrl(String path)
	{
		return (SdkConfig.httpsEnabled ? "https://" : "http://") + SdkConfig.serverAddress + "/" + path;
	}

	/**
	 * The parameters every request carries, with the identifiers stored at start, and the given
	 * map added over them.
	 */
	static SortedMap buildParams(SortedMap extra)
	{
		SortedMap params = new TreeMap();
		params.put("appKey", SdkConfig.appKey);
		params.put("deviceModel", SdkConfig.deviceModel);
		params.put("osVersion", SdkConfig.osVersion);
		params.put("utcOffset", SdkConfig.utcOffset);
		params.put("utcTimeZone", SdkConfig.utcTimeZone);
		params.put("language", SdkConfig.language);
		params.put("country", SdkConfig.country);
		params.putAll(SdkConfig.identifiers);
		if (extra != null)
			params.putAll(extra);
		return params;
	}

	static void logError(String s)
	{
		Log.e(TAG, s);
	}

	/**
	 * True once a start got status 1 and the event manager hasn't been disabled.
	 */
	static boolean isActive()
	{
		return SdkConfig.appStatus != null && SdkConfig.appStatus == 1 && !EventManager.disabled;
	}
}
