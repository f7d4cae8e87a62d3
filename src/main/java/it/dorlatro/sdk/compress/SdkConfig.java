/*
 * Holds process-wide SDK settings in static fields, shared by the whole SDK. Device model, OS
 * release, time zone and locale are read once when the class loads. SdkWorkerThread later writes
 * appStatus, httpsEnabled and identifiers from the server's initialization reply.
 */
package it.dorlatro.sdk.compress;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/*
 * 		SdkConfig
 * 		Configuration for SDK
 */
public final class SdkConfig
{
	// android information
	static String deviceModel;
	/**
	 * Offset from UTC in seconds, including any daylight saving in effect at class load; for
	 * example, a +9:00 zone gives 32400000 ms / 1000 = 32400.
	 */
	static int utcOffset;
	static String utcTimeZone;
	// development territory
	static String serverAddress;
	static boolean httpsEnabled;
	// app
	public static boolean debugMode;
	public static String appKey;
	/**
	 * Stays null until initialization answers. It is set to 0 on a 4xx or unparsable reply, and
	 * otherwise to the server's "status", where only 1 counts as valid.
	 */
	static Integer appStatus;
	// extra variable
	public static int pendingCount;
	static boolean paused;
	/**
	 * Maps each identifier name requested by the server to its non-empty device value.
	 */
	static Map identifiers;
	public static Map extras;
	static String osVersion;
	static String language;
	static String country;
	public static Context appContext;
	public static float density;
	static Boolean cachedFlag;

	static
	{
		// android information
		deviceModel = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		// Computed only once at class load, so a later change of the device time zone is not
		// reflected.
		utcOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		utcTimeZone = TimeZone.getDefault().getID();
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		// development territory
		serverAddress = null;
		httpsEnabled = true;
		// app
		debugMode = false;
		paused = false;
		identifiers = new HashMap();
		extras = new HashMap();
	}

	public SdkConfig()
	{
	}
}
