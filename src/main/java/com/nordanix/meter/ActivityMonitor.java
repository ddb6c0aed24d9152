package com.nordanix.meter;

import java.util.Date;

/**
 * A monitor of one kind of device activity, whose events the meter service persists.
 */
abstract class ActivityMonitor
{
	protected String m_name;
	// start of the current collection window
	protected Date m_startTime;
	// size of a section when the data is persisted in sections; 0 keeps it whole
	protected int m_uploadDistributionSize = 0;

	ActivityMonitor(String name)
	{
		m_name = name;
		// The first collection window starts when the monitor is built, not when initialize runs.
		m_startTime = new Date(System.currentTimeMillis());
	}

	public abstract void initialize();

	abstract void persistData();

	abstract void persistDistributedData();

	abstract void stop();
}
