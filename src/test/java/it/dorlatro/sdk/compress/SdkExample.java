package it.dorlatro.sdk.compress;

import android.provider.Settings;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

/**
 * The SDK as the game's scripts use it, against its server stand-in on 127.0.0.1: a start, an
 * event by code, one by name and a TrackEvent. Run it with mvn -q test -Dtest=SdkExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample
{
	@Test
	public void run() throws Exception
	{
		SdkServer server = new SdkServer("example-key", "android_id");
		SdkConfig.serverAddress = server.address();
		SdkConfig.httpsEnabled = false;
		SdkConfig.appContext = RuntimeEnvironment.getApplication();
		SdkConfig.appKey = "example-key";
		Settings.Secure.putString(SdkConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

		TreeMap values = new TreeMap();
		values.put("stage", "1-2");
		values.put("score", Integer.valueOf(4200));
		Thread[] calls = { new SdkWorkerThread(), new SdkWorkerThread(101), new SdkWorkerThread("tutorial_done"),
				new SdkWorkerThread(new TrackEvent("stage_clear", values)) };
		for (Thread call : calls)
		{
			call.start();
			call.join();
		}
		System.out.println("App status " + SdkConfig.appStatus + ", pending events " + SdkConfig.pendingCount);
		for (Map<String, String> event : server.events)
		{
			System.out.println("Server received " + event);
		}
		server.stop();
	}
}
