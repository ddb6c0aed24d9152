/*
 * Records the kind of network the device is on as timed XML events in a local store, then folds
 * those events into module records. initialize reads the active connection into the shared static
 * networkType and stamps n_startTime; saveEvent writes one node event spanning n_startTime to now
 * and moves n_startTime forward. persistData and persistDistributedData each call saveEvent first,
 * then fetch every stored event under this monitor's name, wrap them in one module record or in
 * numbered sections stored as type "module", and delete the originals. Only initialize assigns
 * networkType in this class, so each node event carries the type found at the last initialize.
 */
package com.nordanix.meter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class NetworkMonitor extends ActivityMonitor 
{
	public static long m_lastProcessId = -1;
	/**
	 * Shared across instances: the TelephonyManager network type for a connected mobile link,
	 * WIFI_NETWORK_TYPE for connected Wi-Fi, or ConnectivityManager.TYPE_MOBILE when the active
	 * link is not connected; it keeps its previous value (0 at start) when there is no active
	 * network or another type is active.
	 */
	public static int networkType = 0;
	/**
	 * Start of the interval the next node event will cover; set by initialize and advanced to each
	 * event's end time by saveEvent.
	 */
	public static Date n_startTime;
	/**
	 * Value stored in networkType for a connected Wi-Fi link.
	 */
	public static int WIFI_NETWORK_TYPE = 19;
	
	/**
	 * Registers under the name "network"; persistDistributedData ends a section once its buffer
	 * passes the upload size of 3800 characters set here.
	 */
	NetworkMonitor()
	{
		super("network");

		if (MeterRegInfo.LOGGING_FLAG)
		{
			Log.d("_METER_LOG_", "NetworkMonitor: constructor");
		}
		
		// Set the size allowed for the upload distribution.
		m_uploadDistributionSize = 3800;
	}

	/**
	 * Resets n_startTime to now, then picks networkType from the active network's type and
	 * connection state; any exception after the start time is set is only logged, leaving
	 * networkType as it was.
	 */
	public void initialize()
	{
		if (MeterRegInfo.LOGGING_FLAG)
		{
			Log.d("_METER_LOG_", "NetworkMonitor: initialize");
		}

		try {
			n_startTime = new Date(System.currentTimeMillis());
			
			Context appContext= MeterRegInfo.getAppContext(); 
			
			ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			
			// With no active network, networkType keeps its previous value.
			if (activeNetworkInfo != null){
			    int currentNetworkType = activeNetworkInfo.getType();
			    switch (currentNetworkType) {
			    case ConnectivityManager.TYPE_MOBILE:
			        if(MeterRegInfo.LOGGING_FLAG){
					    Log.d("_METER_LOG_", "NetworkMonitor: Got - networkType MOBILE . "); }
			        
			        // A connected mobile link records the radio technology code from
			        // TelephonyManager instead of the plain mobile type.
			        if(activeNetworkInfo.isConnected()){
				    	final TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);  
			        	networkType =tm.getNetworkType(); 
			        }else
			        	networkType =  ConnectivityManager.TYPE_MOBILE;
					break;
			    case ConnectivityManager.TYPE_WIFI:
			        if(MeterRegInfo.LOGGING_FLAG){
					    Log.d("_METER_LOG_", "NetworkMonitor: Got- network Type WIFI. "); }
			        
			        // A Wi-Fi link that is not connected is recorded as TYPE_MOBILE, the same
			        // value as an unconnected mobile link.
			        if(activeNetworkInfo.isConnected())
			        	networkType = WIFI_NETWORK_TYPE;
			        else
			        	networkType = ConnectivityManager.TYPE_MOBILE;
					break;
			    default:
			    	// Other connection types leave networkType unchanged, so the log shows the
			    	// previous value.
			    	if(MeterRegInfo.LOGGING_FLAG)
			    		Log.d("_METER_LOG_", "NetworkMonitor: State =  " + networkType);
					break;
			    }
			}
			else{ 
				if (MeterRegInfo.LOGGING_FLAG){
				    Log.d("_METER_LOG_", "NetworkMonitor: SendData - Active networkType is null . ");
				}
			}
		   
		} catch (Exception e) {
			Log.e("_METER_LOG_", "NetworkMonitor: Error initialize : " + e.toString());
		}
	}

	/**
	 * Writes one node element, for example type="19" with st at the last start time, a fresh seq
	 * and et at now, into the store under m_name, then closes the store. n_startTime advances even
	 * when the write fails, so that interval is not written again.
	 */
	private void saveEvent()
	{
		MonitorDataManager dataManager = null;
		Context appContext= MeterRegInfo.getAppContext(); 
		// The sequence number is taken before the write, so a failed write still consumes it.
		long seq = MeterRegInfo.getNextSequence();
		Date endTime = new Date(System.currentTimeMillis());
		String eventXML = "<node type=\"" + networkType + "\" st=\"" + Util.formatDateTime(n_startTime) +"\" seq=\"" + seq + "\" et=\"" +  Util.formatDateTime(endTime) + "\"/>";

		try {
            dataManager = new MonitorDataManager(appContext);
			dataManager.addEvent(seq, m_name, eventXML);

		} catch (Exception e) {
			Log.e("_METER_LOG_", "NetworkMonitor: Error writing to record store: " + e.toString());
		}

		// dataManager stays null when the constructor threw, so close is only tried on an opened
		// store.
		if (dataManager != null)
		{
			try {
				dataManager.close();
			} catch (Exception e) {
				Log.e("_METER_LOG_", "NetworkMonitor: " + "An error occurred: " + e.toString());
			}
		}

		// Set the start time of the next event.
		n_startTime = endTime;
	}

	/**
	 * Bundles every stored event of this monitor into one module record spanning m_startTime to
	 * now, stores it as type "module" and deletes the originals by type. With no events nothing is
	 * written but m_startTime still moves forward; if an exception is thrown before that step,
	 * m_startTime stays put, so the next module starts at the same time.
	 */
	void persistData()
	{
		MonitorDataManager dataManager = null;

		try {

			//get the last event before we persist the data so that it is included.
			saveEvent();

			 Context appContext= MeterRegInfo.getAppContext(); 

            dataManager = new MonitorDataManager(appContext);
			Date endTime = new Date(System.currentTimeMillis());

			if (MeterRegInfo.LOGGING_FLAG){
	    		Log.d("_METER_LOG_", "NetworkMonitor: persisting Data ");
			}
			
			 
			List<MeterEvent> en = dataManager.fetchEventByType(m_name);

			if (!en.isEmpty()) {
				StringBuffer buf = new StringBuffer();
				buf.append("<module type=\"");
				buf.append(m_name);
				buf.append("\" start=\"");
				buf.append(Util.formatDateTime(m_startTime));
				buf.append("\" stop=\"");
				buf.append(Util.formatDateTime(endTime));
				buf.append("\">");
				buf.append("<data>");

				for (MeterEvent event : en) {
					buf.append(event.text);
				}

				buf.append("</data>");
				buf.append("</module>");

				// save the combined event in the send list
				long seq = MeterRegInfo.getNextSequence();
				// The module gets its own sequence number, after the one saveEvent used for the
				// last node.
				dataManager.addEvent(seq, "module", buf.toString());
				// now delete the individual ones
				
				if (MeterRegInfo.LOGGING_FLAG){
		    		Log.d("_METER_LOG_", "NetworkMonitor: Save Data: Cleaning local Store  ");
				}
				// Deletion comes only after the module record was added; if addEvent throws, the
				// catch skips it and the node events stay for the next call.
				dataManager.deleteEventType(m_name);				
			}

			// Set the start time of the next collection window.
			m_startTime = endTime;

		} catch (Exception e) {
			Log.e("_METER_LOG_", "NetworkMonitor: USER\t" + "An error occurred: " + e.toString());
		}

		if (dataManager != null)
		{
			try {
				dataManager.close();
			} catch (Exception e) {
				Log.e("_METER_LOG_", "NetworkMonitor: USER\t" + "An error occurred: " + e.toString());
			}
		}
	}

	/**
	 * Like persistData but splits the events into numbered module sections, each closed once its
	 * text passes m_uploadDistributionSize, and deletes node events by id after each section is
	 * stored.
	 */
	void persistDistributedData()
	{
		MonitorDataManager dataManager = null;

		try {
			//get the last event before we persist the data so that it is included.
			saveEvent();
			
			 Context appContext= MeterRegInfo.getAppContext(); 
            dataManager = new MonitorDataManager(appContext);
            
			// Holds the ids of every event appended so far, across all sections; it is not cleared
			// between sections.
			ArrayList<Long> delete_events = new ArrayList<Long>();
			
			Date endTime = new Date(System.currentTimeMillis());

			if (MeterRegInfo.LOGGING_FLAG){
	    		Log.d("_METER_LOG_", "NetworkMonitor: persisting Distributed Data ");
			}

			List<MeterEvent> en = dataManager.fetchEventByType(m_name);

			long seq = 0;
			boolean moreData = true;
			// Written as the section attribute, counting 1, 2, 3 in order.
			int sectionIndex = 1;
			

			if (!en.isEmpty())
			{	
				Iterator<MeterEvent> itMeterEvent = en.iterator();
				// The outer loop starts a new section while events remain; moreData stops it after
				// the first failed add, so that section's events and the later ones stay in the store.
				while ( moreData && itMeterEvent.hasNext() ){
					StringBuffer buf = new StringBuffer();
					buf.append("<module type=\"");
					buf.append(m_name);
					buf.append("\" section=\"");
					buf.append(sectionIndex);
					buf.append("\" start=\"");
					buf.append(Util.formatDateTime(m_startTime));
					buf.append("\" stop=\"");
					buf.append(Util.formatDateTime(endTime));
					buf.append("\">");
					buf.append("<data>");
					
					//add data to buffer until we run out of data or we reach a distribution size
					while( itMeterEvent.hasNext()){
						MeterEvent event = itMeterEvent.next();
						buf.append(event.text);
						delete_events.add(event.id);
						
						// Checked after appending, so a section overshoots by up to one event: a
						// 3790-character buffer plus a 50-character event reaches 3840 and closes
						// the section with that event in it.
						if( buf.length() > m_uploadDistributionSize)
							break;						
					}

					buf.append("</data>");

					buf.append("</module>");
					sectionIndex++;

					try {

            			seq = MeterRegInfo.getNextSequence();
			
						dataManager.addEvent(seq, "module", buf.toString());

					} catch (Exception re) {
						// A failed add stops both the deletion below and the outer loop.
						moreData = false;
						Log.e("_METER_LOG_", "NetworkMonitor: USER\t" + "An error occurred adding a record to METER_DB_NAME : " + re.toString());
					}
			
					if (MeterRegInfo.LOGGING_FLAG){
			    		Log.d("_METER_LOG_", "NetworkMonitor: Save Data: Cleaning local Store  ");
					}
					// now delete the individual ones in the order received
					Iterator<Long> itDeletedEvent = delete_events.iterator();			

					// Runs only when this section's add succeeded; deleteEvent errors escape to
					// the outer catch and leave m_startTime unchanged.
					while( moreData && itDeletedEvent.hasNext() ){
            			long eventId = itDeletedEvent.next();
						dataManager.deleteEvent(eventId);
					}

				}
			}

			// Set the start time of the next collection window.
			m_startTime = endTime;

		} catch (Exception e) {
			Log.e("_METER_LOG_", "NetworkMonitor: USER\t" + "An error occurred: " + e.toString());
		}

		if (dataManager != null)
		{
			try {
				dataManager.close();
			} catch (Exception e) {
				Log.e("_METER_LOG_", "NetworkMonitor: USER\t" + "An error occurred: " + e.toString());
			}
		}
	}
	
	
	/**
	 * Nothing to release on stop for this monitor.
	 */
	void stop()
	{
	}
	

}
