package it.dorlatro.sdk.compress;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * 		EventManager
 * 		Queues events and posts them to the server
 */
final class EventManager
{
	private static final List queue = new ArrayList();
	static boolean disabled = false;

	static void addEvent(String name)
	{
		SortedMap event = new TreeMap();
		event.put("eventName", name);
		add(event);
	}

	static void addEventById(int id)
	{
		SortedMap event = new TreeMap();
		event.put("eventId", id);
		add(event);
	}

	static void addTrackEvent(TrackEvent trackEvent)
	{
		SortedMap event = new TreeMap(trackEvent.values);
		event.put("eventName", trackEvent.name);
		add(event);
	}

	private static synchronized void add(SortedMap event)
	{
		// A disabled manager ignores every event.
		if (disabled)
			return;
		event.put("eventTime", System.currentTimeMillis() / 1000);
		queue.add(event);
		SdkConfig.pendingCount = queue.size();
	}

	/**
	 * Posts the queued events: all of them when flush is true, else only the newest. An event the
	 * server doesn't answer with 200 stays queued for the next flush.
	 */
	static synchronized void sendEvents(boolean flush)
	{
		int from = flush ? 0 : Math.max(queue.size() - 1, 0);
		for (Iterator it = queue.subList(from, queue.size()).iterator(); it.hasNext();)
		{
			HttpRequest request = new HttpRequest(SdkUtil.buildUrl("e.json"), SdkUtil.buildParams((SortedMap) it.next()));
			request.execute();
			if (request.statusCode == 200)
				it.remove();
		}
		SdkConfig.pendingCount = queue.size();
	}

	static synchronized void disable()
	{
		disabled = true;
		queue.clear();
		SdkConfig.pendingCount = 0;
	}
}
