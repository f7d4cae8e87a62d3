package it.dorlatro.sdk.compress;

import android.provider.Settings;

/*
 * 		DeviceIdentifiers
 * 		This device's values for the identifiers the server asks for
 */
final class DeviceIdentifiers
{
	/**
	 * Returns "" for a key this SDK doesn't know or a value the device doesn't have.
	 */
	static String getValue(String key)
	{
		String value = null;
		if ("android_id".equals(key))
			value = Settings.Secure.getString(SdkConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return value == null ? "" : value;
	}
}
