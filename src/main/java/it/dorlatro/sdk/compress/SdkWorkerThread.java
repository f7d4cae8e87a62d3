/*
 * Runs one SDK network task on its own thread, chosen by the constructor. The no-argument form
 * initializes: it requests "i.json", stores the reply's status, ssl flag and identifiers in
 * SdkConfig, then flushes queued events. The int and String forms queue one event by code or name,
 * and the TrackEvent form queues that event. Event tasks do nothing unless SdkUtil.isActive(), and
 * then send with sendEvents(false).
 */
package it.dorlatro.sdk.compress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkWorkerThread extends Thread
{
	/**
	 * 1 means initialize, 2 means event by code or name, and 3 means track event; any other value
	 * makes run do nothing.
	 */
	private int taskType;
	private int eventCode;
	private String eventName;
	private TrackEvent eventData;

	public SdkWorkerThread()
	{
		taskType = 1;
	}

	public SdkWorkerThread(int code)
	{
		taskType = 2;
		eventCode = code;
	}

	public SdkWorkerThread(String name)
	{
		taskType = 2;
		eventName = name;
	}

	public SdkWorkerThread(TrackEvent event)
	{
		taskType = 3;
		eventData = event;
	}

	public final void run()
	{
		switch (taskType)
		{
		default:
			break;

		case 1:
		{
			EventManager.addEvent("start_event");
			HttpRequest request = new
					HttpRequest(SdkUtil.buildUrl("i.json"),
					SdkUtil.buildParams(null));
			request.execute();
			// A 4xx reply marks the app invalid with appStatus 0. Other non-200 codes only log and
			// leave appStatus unchanged; in both cases no events are sent.
			if (request.statusCode >= 400 && request.statusCode < 500)
			{
				SdkUtil.logError("Failed to initialize request");
				SdkUtil.logError("Please check APP_ID, APP_KEY, and PartTrack's settings your application");
				SdkConfig.appStatus = 0;
				break;
			}
			if (request.statusCode != 200)
			{
				SdkUtil.logError("Failed to initialize request");
				SdkUtil.logError("Please check your device could connect internet");
				SdkUtil.logError("Another case, DorlaTro server might be buzy, so please check later or contact us");
				break;
			}
			try
			{
				JSONObject jsonobject = new JSONObject(request.responseBody);
				SdkConfig.appStatus = jsonobject.getInt("status");
				// Any status other than 1 disables EventManager and skips sending.
				if (SdkConfig.appStatus != 1)
				{
					SdkUtil.logError("Invalid app status received");
					SdkUtil.logError("Please cehck your app status about PartyTack");
					EventManager.disable();
					break;
				}
				// HTTPS stays on unless the reply explicitly carries "ssl": 0.
				if (jsonobject.has("ssl") && jsonobject.getInt("ssl") == 0)
					SdkConfig.httpsEnabled = false;
				JSONArray jsonarray = jsonobject.getJSONArray("identifiers");
				for (int i = 0; i < jsonarray.length(); i++)
				{
					String key = jsonarray.getString(i);
					String value = DeviceIdentifiers.getValue(key);
					// Empty values are skipped, so a requested identifier with no device value
					// never enters the map.
					if (value.length() > 0)
						SdkConfig.identifiers.put(key, value);
				}

			}
			catch (JSONException jsonexception)
			{
				jsonexception.printStackTrace();
				SdkConfig.appStatus = 0;

				break;
			}
			// Reached only after a 200 reply with status 1 and a fully parsed identifiers array.
			EventManager.sendEvents(true);

			break;
		}

		case 2:
			if (SdkUtil.isActive())
			{
				// A code of 0 counts as no code, so an object built from a name (code left at 0)
				// falls through to the name branch.
				if (eventCode != 0)
				{
					EventManager.addEventById(eventCode);
					EventManager.sendEvents(false);
				} else
				if (eventName != null)
				{
					EventManager.addEvent(eventName);
					EventManager.sendEvents(false);
				}

			}
			break;

		case 3:
			if (SdkUtil.isActive() && eventData != null)
			{
				EventManager.addTrackEvent(eventData);
				EventManager.sendEvents(false);
			}
			break;
		}
	}
}
