/*
 * Robolectric tests of the activity's network getters, driven through Robolectric's shadows of the
 * connectivity and telephony managers. GetReachability is checked against combinations of
 * connected network types. GetSignalStrength is checked against GSM levels, EVDO and CDMA readings
 * and an LTE network type, each reading mapping to one of 0, 25, 50, 75 or 99.
 */
package jp.belmeria.networkstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import jp.co.melvinor.android.sfxac.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusActivityTest
{
	UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();

	static NetworkInfo network(int type, NetworkInfo.State state)
	{
		// A NetworkInfo of the given type with subtype 0 and available set true; across the tests
		// only the type and the state vary.
		return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
	}

	@Test
	public void reachabilityPrefersWifiThenMobileOrWimax()
	{
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
		// Wifi wins while it is connected, giving 1. With only mobile or WiMAX up the answer is 2,
		// and with neither it is 0.
		assertEquals(1, activity.GetReachability());
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		assertEquals(2, activity.GetReachability());
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIMAX, network(ConnectivityManager.TYPE_WIMAX, NetworkInfo.State.CONNECTED));
		assertEquals(2, activity.GetReachability());
		// Removing WiMAX leaves all three types absent or disconnected, so reachability drops to
		// 0.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIMAX, null);
		assertEquals(0, activity.GetReachability());
	}

	/** A reading with the given GSM level, or, where gsm is false, the given EVDO and CDMA values. */
	static SignalStrength signal(final boolean gsm, final int gsmLevel, final int evdoDbm, final int evdoEcio, final int evdoSnr, final int cdmaDbm, final int cdmaEcio)
	{
		// An anonymous subclass overriding the getters the activity reads, so each case sets the
		// values directly.
		return new SignalStrength() {
			public boolean isGsm() { return gsm; }
			public int getGsmSignalStrength() { return gsmLevel; }
			public int getEvdoDbm() { return evdoDbm; }
			public int getEvdoEcio() { return evdoEcio; }
			public int getEvdoSnr() { return evdoSnr; }
			public int getCdmaDbm() { return cdmaDbm; }
			public int getCdmaEcio() { return cdmaEcio; }
		};
	}

	int strengthFor(SignalStrength reading)
	{
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setSignalStrength(reading);
		return activity.GetSignalStrength();
	}

	@Test
	public void signalStrengthBuckets()
	{
		// Before any reading is set the strength is 0.
		assertEquals(0, activity.GetSignalStrength());
		// Pairs of GSM level and expected result: 16 gives 99, 8 gives 75, 4 gives 50, 2 gives 25,
		// and both 1 and 99 give 0.
		int[][] gsm = { { 16, 99 }, { 8, 75 }, { 4, 50 }, { 2, 25 }, { 1, 0 }, { 99, 0 } };
		for (int[] c : gsm)
		{
			assertEquals("GSM " + c[0], c[1], strengthFor(signal(true, c[0], 0, 0, 0, 0, 0)));
		}
		// EVDO first: Ecio -80 gives 2 and SNR 6 gives 3; the smaller, 2, is 50.
		assertEquals(50, strengthFor(signal(false, 0, -70, -80, 6, -60, -80)));
		// CDMA: -80 dBm gives 3 and Ecio -100 gives 3, which is 75.
		assertEquals(75, strengthFor(signal(false, 0, 0, 0, 0, -80, -100)));
		// A non-GSM reading of all zeros gives 0.
		assertEquals(0, strengthFor(signal(false, 0, 0, 0, 0, 0, 0)));

		// With the network type set to LTE, the GSM level 16 that gave 99 above now gives 50, so
		// the type changes the mapping.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(50, strengthFor(signal(true, 16, 0, 0, 0, 0, 0)));
	}
}
