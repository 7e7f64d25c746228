/*
 * Exposes one process-wide ReportDispatcher through static methods, so publishers and subscribers
 * share it without passing a reference around.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.reports;

import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.reports.Report;
import com.welvanex.kmsdkcorekit.reports.ReportSubscriber;

public class ReportBus
{
	private static ReportDispatcher gDispatcher;

	/**
	 * Must be called before add, remove, has or dispatch, which use the dispatcher without a null
	 * check; repeated calls keep the first instance.
	 */
	public static void initialize()
	{
		if ( gDispatcher == null )
			gDispatcher = new ReportDispatcher();
	}

	public static void add( final int type, @NonNull final ReportSubscriber subscriber )
	{ gDispatcher.add( type, subscriber ); }

	public static void remove( final int type, @NonNull final ReportSubscriber subscriber )
	{ gDispatcher.remove( type, subscriber ); }

	public static boolean has( final int type, @NonNull final ReportSubscriber subscriber )
	{ return gDispatcher.has( type, subscriber ); }

	public static void dispatch( @NonNull final Report report )
	{ gDispatcher.dispatch( report ); }

	private ReportBus()
	{
		// do nothing.
	}
}
