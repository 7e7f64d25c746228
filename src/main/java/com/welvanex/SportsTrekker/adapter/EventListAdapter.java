/*
 * Adapts a list of Event to EventFeedViewHolder cards by wrapping each Event in a FeedItem of type
 * TYPE_EVENT, so the feed's event card is reused outside a feed. Card actions arrive at a private
 * delegate, which forwards selection and options to a single OnEventActionListener and ignores
 * clip and channel actions. The options button wired in onCreateViewHolder forwards to that same
 * listener. A flag set through setShouldDisplayChannelName shows or hides the channel name on
 * every bound card.
 */
package com.welvanex.SportsTrekker.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.fragment.viewholder.EventFeedViewHolder;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;

import java.util.List;

/**
 * Display a set of events as the feed's event cards, with their options button and, if asked,
 * the event's channel name.
 *
 * @see Event
 */
public class EventListAdapter extends ArrayRecyclerAdapter<Event, EventFeedViewHolder> {

    private static final String TAG = "EventListAdapter";
    /**
     * One delegate is shared by every holder. It reads mEventActionListener at call time, so a
     * listener set after the holders exist still receives their actions.
     */
    private final OnFeedActionListener mFeedActionDelegate = new FeedActionDelegate();
    private OnEventActionListener mEventActionListener;
    private boolean mShouldDisplayChannelName;

    /**
     * @param objects List of events to display.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(List)
     */
    public EventListAdapter(@NonNull List<Event> objects) {
        super(objects);
    }

    public void setEventActionListener(OnEventActionListener listener) {
        // May stay null; each forward checks for that first and otherwise drops the action.
        mEventActionListener = listener;
    }

    public void setShouldDisplayChannelName(boolean shouldDisplayChannelName) {
        mShouldDisplayChannelName = shouldDisplayChannelName;
        // Rebinds every row, because the flag is applied only in onBindViewHolder.
        notifyDataSetChanged();
    }

    @Override
    public EventFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.recommendation_event_item, parent, false);
        final EventFeedViewHolder holder = new EventFeedViewHolder(view, parent.getContext(),
                mFeedActionDelegate, false);

        // The feed hides the options button; a list shows it.
        View optionsButton = view.findViewById(R.id.eventItem_optionsButton);
        // The layout must contain this button, since the result is used without a null check.
        optionsButton.setVisibility(View.VISIBLE);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // rows can move. It is NO_POSITION while the row's item is being removed or the
                // adapter is awaiting a layout pass, and then the click is ignored.
                int position = holder.getAdapterPosition();
                if (mEventActionListener != null && position != RecyclerView.NO_POSITION) {
                    mEventActionListener.onEventOptions(getItem(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EventFeedViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Event event = getItem(position);
        FeedItem feedItem = new FeedItem();
        feedItem.setType(FeedItem.TYPE_EVENT);
        feedItem.setTimestamp(-1L);
        feedItem.setContent(event);
        holder.bind(new MultiTypeAdapter.Item(FeedItem.TYPE_EVENT, feedItem), position);

        TextView channelName = (TextView) holder.itemView.findViewById(R.id.eventItem_channelName);
        // Both branches set the visibility, because a recycled holder keeps whatever visibility
        // its previous event left.
        if (mShouldDisplayChannelName) {
            channelName.setText(event.getChannelName());
            channelName.setVisibility(View.VISIBLE);
        } else {
            channelName.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the card's actions on to the event action listener.
     */
    private class FeedActionDelegate implements OnFeedActionListener {
        @Override
        public void onEventSelected(Event event, OnOperationCallback<Event> callback) {
            if (mEventActionListener != null) {
                mEventActionListener.onEventSelected(event, callback);
            }
        }

        @Override
        public void onFeedOptionsRequested(FeedItem feedItem) {
            if (mEventActionListener != null) {
                // The content is the Event set in onBindViewHolder, so the cast holds for cards
                // bound by this adapter.
                mEventActionListener.onEventOptions((Event) feedItem.getContent());
            }
        }

        @Override
        public void onClipSelected(Clip clip, View transitionView) { }

        @Override
        public void onChannelSelected(Channel channel, View transitionIconView) { }
    }
}
