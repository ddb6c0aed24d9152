package com.nordanix.meter;

/**
 * One record of the meter's record store.
 */
class MeterEvent
{
	/**
	 * The row id of the events table, which deleteEvent takes.
	 */
	long id;
	String text;

	MeterEvent(long id, String text)
	{
		this.id = id;
		this.text = text;
	}
}
