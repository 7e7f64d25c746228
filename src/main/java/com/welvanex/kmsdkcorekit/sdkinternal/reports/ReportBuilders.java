package com.welvanex.kmsdkcorekit.sdkinternal.reports;

import android.content.Context;
import android.content.res.Configuration;

import com.welvanex.kmsdkcorekit.reports.Report;
import com.welvanex.kmsdkcorekit.reports.Reports;
import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;

import java.util.HashMap;
import java.util.Map;

public class ReportBuilders
{
	/**
	 * T is the concrete builder type, so inherited set() calls return it and chaining keeps
	 * subclass setters in reach. For example, set("x", 1).setUrl(u) stays a ViewerReportBuilder.
	 */
	protected abstract static class ReportBuilder<T extends ReportBuilder>
	{
		private final int mType;
		private final Map<String, PrimitiveValue> mValues;

		protected ReportBuilder( int type )
		{
			mType = type;
			mValues = new HashMap<>();
		}

		/**
		 * The unchecked cast holds only because every subclass names itself as T, as the four
		 * builders here do.
		 */
		@SuppressWarnings( "unchecked" )
		public final T set( final String key, final boolean value )
		{
			// A null key is silently ignored. Setting the same key again replaces the earlier
			// value, even one of another primitive type.
			if ( key != null )
				mValues.put( key, new PrimitiveValue( value ) );
			return (T) this;
		}

		@SuppressWarnings( "unchecked" )
		public final T set( final String key, final int value )
		{
			if ( key != null )
				mValues.put( key, new PrimitiveValue( value ) );
			return (T) this;
		}

		@SuppressWarnings( "unchecked" )
		public final T set( final String key, final long value )
		{
			if ( key != null )
				mValues.put( key, new PrimitiveValue( value ) );
			return (T) this;
		}

		@SuppressWarnings( "unchecked" )
		public final T set( final String key, final double value )
		{
			if ( key != null )
				mValues.put( key, new PrimitiveValue( value ) );
			return (T) this;
		}

		@SuppressWarnings( "unchecked" )
		public final T set( final String key, final float value )
		{
			if ( key != null )
				mValues.put( key, new PrimitiveValue( value ) );
			return (T) this;
		}

		@SuppressWarnings( "unchecked" )
		public final T set( final String key, final String value )
		{
			if ( key != null )
				mValues.put( key, new PrimitiveValue( value ) );
			return (T) this;
		}

		@SuppressWarnings( "unchecked" )
		public final T setAll( final Map<String, Object> values )
		{
			// A null map is a no-op. Entries that PrimitiveValue.from turns into null are skipped
			// and leave any existing value for that key in place.
			if ( values != null )
			{
				for ( String key : values.keySet() )
				{
					PrimitiveValue value = PrimitiveValue.from( values.get( key ) );
					if ( value != null )
						mValues.put( key, value );
				}
			}
			return (T) this;
		}

		/**
		 * build() does not clear the values, so a second build includes everything set so far.
		 */
		public final Report build( Context ctx )
		{
			return new Report( mType, mValues, ctx );
		}
	}

	/**
	 * Builder interface for constructing viewer reports.
	 */
	public final static class ViewerReportBuilder extends ReportBuilder<ViewerReportBuilder>
	{
		public ViewerReportBuilder()
		{
			// Type 0 is handled as a viewer report by GoogleAnalyticsReportSubscriber.
			super(Reports.TYPE_VIEWER);
		}

		/**
		 * Sets the associated URL.
		 * @param url - the new associated URL.
		 * @return this builder.
		 */
		public ViewerReportBuilder setUrl( final String url )
		{
			return set( "url", url );
		}

		/**
		 * Sets the associated server name.
		 * @param server - the new server name.
		 * @return this builder.
		 */
		public ViewerReportBuilder setServerName( final String server )
		{
			// The keys server_name, channel_id, event_id, event_state and stream_name are read
			// back by GoogleAnalyticsReportSubscriber. Renaming one makes that field fall back to
			// "unknown".
			return set( "server_name", server );
		}

		/**
		 * Sets the associated channel id.
		 * @param channel - the new channel id.
		 * @return this builder.
		 */
		public ViewerReportBuilder setChanelId( final String channel )
		{
			return set( "channel_id", channel );
		}

		/**
		 * Sets the associated event id.
		 * @param id - the new event id.
		 * @return this builder.
		 */
		public ViewerReportBuilder setEventId( final String id )
		{
			return set( "event_id", id );
		}

		/**
		 * Sets the event state.
		 * @param state - the new event state.
		 * @return this builder.
		 */
		public ViewerReportBuilder setEventState( final String state )
		{
			return set( "event_state", state );
		}

		/**
		 * Sets the previous stream name.
		 * @param prev - the previous stream name.
		 * @return this builder.
		 */
		public ViewerReportBuilder setPrevStreamName( final String prev )
		{
			return set( "prev_stream_name", prev );
		}

		/**
		 * Sets the current stream name.
		 * @param curr - the current stream name.
		 * @return this builder.
		 */
		public ViewerReportBuilder setStreamName( final String curr )
		{
			return set( "stream_name", curr );
		}

		/**
		 * Sets the current stream bitrate.
		 * @param bw - the new bitrate.
		 * @return this builder.
		 */
		public ViewerReportBuilder setStreamBitrate( final String bw )
		{
			return set( "stream_bitrate", bw );
		}

		/**
		 * Sets the current orientation of the Viewer content.
		 * @param orientation - the new orientation string.
		 * @return this builder.
		 */
		public ViewerReportBuilder setOrientation( final String orientation )
		{
			return set( "orientation", orientation );
		}

		/**
		 * Sets the current orientation of the Viewer content.
		 * @param orientation - the new orientation constant.
		 * @return this builder.
		 */
		public ViewerReportBuilder setOrientation( final int orientation )
		{
			String name;
			// Only landscape and portrait keep a name. Every other value, including
			// ORIENTATION_UNDEFINED, is reported as "other".
			switch ( orientation )
			{
				case Configuration.ORIENTATION_LANDSCAPE: {
					name = "landscape";
				} break;

				case Configuration.ORIENTATION_PORTRAIT: {
					name = "portrait";
				} break;

				default: {
					name = "other";
				} break;
			}
			return setOrientation(name);
		}
	}

	/**
	 * Builder interface for constructing User Interface reports.
	 */
	public final static class UiReportBuilder extends ReportBuilder<UiReportBuilder>
	{
		public UiReportBuilder()
		{
			// Type 1. The subscriber reads category, action and object from this report.
			super(Reports.TYPE_UI);
		}

		/**
		 * Sets the category for the UI element that generated the report.
		 * @param category - the new UI category.
		 * @return this builder.
		 */
		public UiReportBuilder setCategory( final String category )
		{
			return set( "category", category );
		}

		/**
		 * Sets the action performed on the UI element.
		 * @param action - the action performed.
		 * @return this builder.
		 */
		public UiReportBuilder setAction( final String action )
		{
			return set( "action", action );
		}

		/**
		 * Sets the object or identifier for the UI element.
		 * @param object - the UI element's id.
		 * @return this builder.
		 */
		public UiReportBuilder setObject( final String object )
		{
			return set( "object", object );
		}

		/**
		 * Sets a full description of the UI event and/or application state.
		 * @param description - the UI event's description.
		 * @return this builder.
		 */
		public UiReportBuilder setDescription( final String description )
		{
			return set( "description", description );
		}
	}

	/**
	 * Builder interface for constructing Stats reports.
	 */
	public final static class StatsReportBuilder extends ReportBuilder<StatsReportBuilder>
	{
		public StatsReportBuilder()
		{
			// Type 2. "pos" is stored as a float because the subscriber reads it with getFloat.
			super(Reports.TYPE_STATS);
		}

		/**
		 * Sets the report's source.
		 * @param source - the report's source.
		 * @return this builder.
		 */
		public StatsReportBuilder setSource( final String source )
		{
			return set( "source", source );
		}

		/**
		 * Sets the id of the Event the report is associated with.
		 * @param id - the event id.
		 * @return this builder.
		 */
		public StatsReportBuilder setEventId( final String id )
		{
			return set( "event_id", id );
		}

		/**
		 * Sets the associated message.
		 * @param message - the message.
		 * @return this builder.
		 */
		public StatsReportBuilder setMessage( final String message )
		{
			return set( "message", message );
		}

		/**
		 * Sets the associated playhead position
		 * @param playhead - the new playhead.
		 * @return this builder.
		 */
		public StatsReportBuilder setPlayheadPos( final float playhead )
		{
			return set( "pos", playhead );
		}

		/**
		 * Sets the associated epoch of the stream
		 * @param playhead - the new epoch.
		 * @return this builder.
		 */
		public StatsReportBuilder setPlayheadEpoch( final String playhead )
		{
			return set( "epoch", playhead );
		}
	}

	/**
	 * Builder interface for constructing Status reports.
	 */
	public final static class StatusReportBuilder extends ReportBuilder<StatusReportBuilder>
	{
		public StatusReportBuilder()
		{
			// Type 3. severity and code are stored as int because the subscriber reads them with
			// getInt.
			super(Reports.TYPE_STATUS);
		}

		/**
		 * Sets the severity level of the report.
		 * @param severity - severity level of the status report.
		 * @return this builder.
		 */
		public StatusReportBuilder setSeverity( final int severity )
		{
			return set( "severity", severity );
		}

		/**
		 * Sets the report's source.
		 * @param source - the report's source.
		 * @return this builder.
		 */
		public StatusReportBuilder setSource( final String source )
		{
			return set( "source", source );
		}

		/**
		 * Sets the id of the Event the report is associated with.
		 * @param id - the event id.
		 * @return this builder.
		 */
		public StatusReportBuilder setEventId( final String id )
		{
			return set( "event_id", id );
		}

		/**
		 * Sets the associated message.
		 * @param message - the message.
		 * @return this builder.
		 */
		public StatusReportBuilder setMessage( final String message )
		{
			return set( "message", message );
		}

		/**
		 * Sets the associated message code.
		 * @param code - the message code.
		 * @return this builder.
		 */
		public StatusReportBuilder setCode( final int code )
		{
			return set( "code", code );
		}
	}

	/**
	 * Only a holder for the nested builders, never instantiated.
	 */
	private ReportBuilders()
	{
		// do nothing.
	}
}
