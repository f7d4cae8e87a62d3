package it.dorlatro.sdk.compress;

import java.util.SortedMap;
import java.util.TreeMap;

/*
 * 		TrackEvent
 * 		An event the caller builds: its name and its values
 */
public final class TrackEvent
{
	String name;
	SortedMap values;

	public TrackEvent(String name, SortedMap values)
	{
		this.name = name;
		this.values = values == null ? new TreeMap() : values;
	}
}
