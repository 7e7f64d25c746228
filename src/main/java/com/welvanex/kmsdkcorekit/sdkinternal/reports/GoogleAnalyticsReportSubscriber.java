/*
 * Turns reports from the report bus into Google Analytics hits sent through a shared tracker set.
 * subscribe registers this instance for the status, UI, viewer and stats types, and handleReport
 * routes each report by its type. unsubscribe removes all four registrations and stops the
 * quality-of-service timer if one was created. UI reports become event hits and viewer reports
 * become screen views, while status and stats reports are read but send no hit. The QoS section
 * builds a main-looper clock with a 10000 ms argument, and its tick clears the warning and error
 * counters.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.reports;

import android.os.Looper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvanex.kmsdkcorekit.reports.Report;
import com.welvanex.kmsdkcorekit.reports.ReportSubscriber;
import com.welvanex.kmsdkcorekit.reports.Reports;
import com.welvanex.kmsdkcorekit.sdkinternal.analytics.TrackerSet;
import com.welvanex.kmsdkcorekit.sdkinternal.util.Clock;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.util.Map;

public class GoogleAnalyticsReportSubscriber implements ReportSubscriber
{
	/**
	 * Default passed to getString for viewer fields, so the screen path and custom dimensions have
	 * no null part.
	 */
	private static final String UNKNOWN = "unknown";
	private static final String TAG = "GoogleAnalyticsReportSubscriber";

	private final TrackerSet mTrackers;
	private Clock.Tickable mQoSMonitor;
	private Clock mTimer;
	private int mQoSErrorCount = 0;
	private int mQosWarningCount = 0;
	private String mStatsEventId;

	public GoogleAnalyticsReportSubscriber(final TrackerSet trackers)
	{
		mTrackers = trackers;
	}

	/**
	 * Creates a new GoogleAnalyticsReportSubscriber from the given set of individual trackers.
	 * @param trackers - the array of trackers to report Clickstream Analytic events to.
	 */
	public GoogleAnalyticsReportSubscriber( final Tracker... trackers )
	{
		// Wraps the varargs trackers in a TrackerSet so the handlers send through one object.
		this(new TrackerSet(trackers));
	}

	@Override
	public void handleReport(final Report report)
	{
		// Stays "Unknown" for any type outside the four cases, and such a report is only logged.
		String report_type = "Unknown";
		switch( report.getType() )
		{
			case Reports.TYPE_VIEWER: {
				handleViewerReport( report );
				report_type = "Viewer";
			} break;

			case Reports.TYPE_UI: {
				handleUiReport( report );
				report_type = "User Interaction";
			} break;

			case Reports.TYPE_STATS: {
				handleStatsReport( report );
				report_type = "Stats";
			} break;

			case Reports.TYPE_STATUS: {
				handleStatusReport( report );
				report_type = "Status";
			} break;
		}
		WelvanexLog.d(TAG, "(handleReport) handled " + report_type + " Report:" + report.toString());
	}

	public void subscribe()
	{
		// ReportBus.initialize must have run first, since the bus forwards to its static
		// dispatcher. Subscribing twice is harmless because the dispatcher skips an instance it
		// already holds for that type.
		ReportBus.add( Reports.TYPE_STATUS, this );
		ReportBus.add( Reports.TYPE_UI, this );
		ReportBus.add( Reports.TYPE_VIEWER, this );
		ReportBus.add( Reports.TYPE_STATS, this );
	}

	public void unsubscribe()
	{
		ReportBus.remove( Reports.TYPE_STATUS, this );
		ReportBus.remove( Reports.TYPE_UI, this );
		ReportBus.remove( Reports.TYPE_VIEWER, this );
		ReportBus.remove( Reports.TYPE_STATS, this );
		// Also stops the QoS clock; stopQoSMonitor does nothing if the timer was never created.
		stopQoSMonitor();
	}

	private void handleStatusReport(final Report report)
	{
		report.getInt( "severity" );
		report.getString( "source" );
		report.getString( "event_id" );
		report.getString( "message" );
		report.getInt( "code" );
	}

	private void handleUiReport(final Report report)
	{
		final String category = report.getString( "category" );
		final String action = report.getString( "action" );
		final String object = report.getString( "object" );
		final String description = report.getString( "description" );

		WelvanexLog.d( TAG, String.format( "(handleUiReport) %s performed on %s. [%s]", action, object, description) );
		// The category, action and object become the hit's category, action and label, while the
		// description goes only to the log.
		final Map<String, String> params = new HitBuilders.EventBuilder()
				.setCategory( category )
				.setAction( action )
				.setLabel( object )
				.build();
		mTrackers.send( params );
	}

	private void handleViewerReport(final Report report)
	{
		final String org_name   = report.getString( "server_name", UNKNOWN );
		final String chan_id    = report.getString( "channel_id",  UNKNOWN );
		final String event_id   = report.getString( "event_id",    UNKNOWN );
		final String state      = report.getString( "event_state", UNKNOWN );
		final String view_id    = report.getString( "stream_name", UNKNOWN );
		report.getString( "prev_stream_name", UNKNOWN );
		// For example, server "org", event "e1" and stream "cam2" give the screen name "org | e1 |
		// cam2", and a missing field shows as "unknown".
		final String path       = org_name + " | " + event_id + " | " + view_id;

		// Slots 1 to 4 carry the organization name, channel id, event id and event state in that
		// order; changing a slot number moves that value into a different dimension.
		final Map<String, String> builder = new HitBuilders.ScreenViewBuilder()
				.setCustomDimension( 1, org_name )
				.setCustomDimension( 2, chan_id  )
				.setCustomDimension( 3, event_id )
				.setCustomDimension( 4, state    )
				.build();

		// The screen name is set on the trackers before the send, so this hit carries the new
		// path.
		mTrackers.setScreenName(path);
		mTrackers.send(builder);
	}

	private void handleStatsReport(final Report report)
	{
		report.getString( "source" );
		report.getString( "event_id" );
		report.getString( "message" );
		report.getFloat ( "pos" );
	}

	//********************************************//
	//  Quality of Service Monitor section
	//********************************************//
	private void initQoSMonitor()
	{
		mQoSMonitor = new QosMonitor();
		mTimer = new Clock( Looper.getMainLooper(), 10000L );
		if ( mTimer != null )
		{
			mTimer.addTickable(mQoSMonitor);
			mTimer.start();
		}
	}

	private void stopQoSMonitor()
	{
		if ( mTimer != null )
		{
			mTimer.removeTickable( mQoSMonitor );
			mTimer.stop();
		}
	}

	/**
	 * Tick handler for the QoS clock: it checks errors before warnings, then zeroes both counters
	 * so each tick sees only counts gathered since the previous one.
	 */
	private class QosMonitor implements Clock.Tickable
	{
		@Override
		public void tick( final long dt_millis )
		{
			WelvanexLog.d( TAG, "(tick) tick tock tick tock" );
			if ( mQoSErrorCount > 0 )
			{
			}
			else if ( mQosWarningCount > 0 )
			{
			}
			else
			{
			}

			// reset warning flags
			mQosWarningCount = 0;
			mQoSErrorCount = 0;
		}
	}
}
