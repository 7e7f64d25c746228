/*
 * Keeps a list of subscribers for each report type and delivers every dispatched report to the
 * list for its type, in registration order. A single fair reentrant lock guards the map and lists
 * in each operation, so registration changes and dispatch do not interleave across threads.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.reports;

import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.reports.Report;
import com.welvanex.kmsdkcorekit.reports.ReportSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReportDispatcher
{
	private final Map<Integer, List<ReportSubscriber>> mSubscribers = new HashMap<>();
	/**
	 * Reentrant because add calls has while already holding it; fair, so waiting threads take it
	 * in arrival order.
	 */
	private final Lock mMutex = new ReentrantLock( true );

	public ReportDispatcher()
	{
		// do nothing.
	}

	public void add( final int type, @NonNull final ReportSubscriber subscriber )
	{
		try
		{
			mMutex.lock();
			// Membership is by identity, so the same instance is stored at most once per type,
			// while an equal but distinct instance is still added.
			if ( has( type, subscriber ) )
				return;

			List<ReportSubscriber> subscribers = mSubscribers.get( type );
			if ( subscribers == null )
			{
				subscribers = new ArrayList<>();
				mSubscribers.put( type, subscribers );
			}

			subscribers.add( subscriber );
		}
		finally
		{
			mMutex.unlock();
		}
	}

	public void remove( final int type, @NonNull final ReportSubscriber subscriber )
	{
		try
		{
			mMutex.lock();
			final List<ReportSubscriber> subscribers = mSubscribers.get( type );
			if ( subscribers == null )
				return;

			// The index steps back after each removal so the element shifted into slot i is
			// checked too, which clears every identical entry.
			for ( int i = 0; i < subscribers.size(); ++i )
			{
				final ReportSubscriber cur = subscribers.get( i );
				if ( cur == subscriber )
					subscribers.remove( i-- );
			}
		}
		finally
		{
			mMutex.unlock();
		}
	}

	public boolean has( final int type, @NonNull final ReportSubscriber subscriber )
	{
		try
		{
			mMutex.lock();
			final List<ReportSubscriber> subscribers = mSubscribers.get( type );
			if ( subscribers == null )
				return false;

			boolean result = false;
			for ( int i = 0; !result && i < subscribers.size(); ++i )
			{
				final ReportSubscriber cur = subscribers.get( i );
				if ( cur == subscriber )
					result = true;
			}
			return result;
		}
		finally
		{
			mMutex.unlock();
		}
	}

	public void dispatch( @NonNull final Report report )
	{
		try
		{
			mMutex.lock();
			final List<ReportSubscriber> subscribers = mSubscribers.get( report.getType() );
			if ( subscribers == null )
				return;

			// Handlers run on the calling thread while the lock is held, so other threads calling
			// add, remove, has or dispatch wait until every handler returns.
			for ( final ReportSubscriber subscriber : subscribers )
			{
				subscriber.handleReport( report );
			}
		}
		finally
		{
			mMutex.unlock();
		}
	}
}
