/*
 * Runs the network monitor as a started service and persists its data on the main-thread Handler
 * at an interval read from the settings. onStartCommand sets up the settings if no activity did,
 * creates the monitor once and schedules persistTask, which persists and then schedules itself
 * again. onDestroy cancels the schedule, persists a last time and stops the monitor.
 */
package com.nordanix.meter;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

/**
 * The meter service: runs the network monitor and persists its data at the configured interval.
 */
public class MxrService extends Service
{
	private static final int DEFAULT_SEND_DATA_TIME = 60;  // minutes, where none is configured

	private final Handler handler = new Handler();
	private NetworkMonitor monitor = null;

	/**
	 * The interval is read again each time, so a changed SEND_DATA_TIME_REG_VALUE takes effect
	 * from the next run on.
	 */
	private final Runnable persistTask = new Runnable() {
		public void run() {
			persist();
			handler.postDelayed(this, sendDataInterval());
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The null check means a repeated start command neither creates a second monitor nor
		// starts a second chain of persistTask runs.
		if (monitor == null) {
			if (MeterRegInfo.getSharedPreferences() == null) {  // started without the activity
				MeterRegInfo.setAppContext(getApplicationContext());
				MeterRegInfo.setSharedPreferences(getApplicationContext().getSharedPreferences("MeterPrefs", MODE_PRIVATE));
			}
			monitor = new NetworkMonitor();
			monitor.initialize();
			handler.postDelayed(persistTask, sendDataInterval());
		}
		return START_STICKY;
	}

	// SEND_DATA_TIME_REG_VALUE, in minutes, as milliseconds
	private long sendDataInterval()
	{
		int minutes = new MeterRegInfo().getValue("SEND_DATA_TIME_REG_VALUE");
		// For example 15 gives 15 × 60000 = 900000 ms, and 0 or a negative value gives 60 × 60000
		// = 3600000 ms.
		return (minutes > 0 ? minutes : DEFAULT_SEND_DATA_TIME) * DateUtils.MINUTE_IN_MILLIS;
	}

	private void persist()
	{
		if (monitor.m_uploadDistributionSize > 0) {
			monitor.persistDistributedData();
		} else {
			monitor.persistData();
		}
	}

	@Override
	public void onDestroy()
	{
		// Removed before the final persist so that no scheduled run follows once the monitor is
		// stopped.
		handler.removeCallbacks(persistTask);
		if (monitor != null) {
			persist();
			monitor.stop();
			monitor = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
