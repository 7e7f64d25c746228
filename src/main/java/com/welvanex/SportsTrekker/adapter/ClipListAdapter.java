package com.welvanex.SportsTrekker.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.fragment.viewholder.ClipFeedViewHolder;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;

import java.util.List;

/**
 * Display a set of clips as the feed's clip cards, with their options button. With auto-play on,
 * each bound clip plays its muted preview.
 *
 * @see Clip
 */
public class ClipListAdapter extends ArrayRecyclerAdapter<Clip, ClipFeedViewHolder> {

    private static final String TAG = "ClipListAdapter";
    private final OnFeedActionListener mFeedActionDelegate = new FeedActionDelegate();
    private OnClipActionListener mOnClipActionListener;
    private boolean mAutoPlay;

    /**
     * @param objects List of clips to display.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(List)
     */
    public ClipListAdapter(@NonNull List<Clip> objects) {
        super(objects);
    }

    public void setOnClipActionListener(OnClipActionListener listener) {
        mOnClipActionListener = listener;
    }

    /**
     * Rebinds the rows when the setting changes, which starts or stops their previews.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (mAutoPlay != autoPlay) {
            mAutoPlay = autoPlay;
            notifyDataSetChanged();
        }
    }

    @Override
    public ClipFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.recommendation_clip_item, parent, false);
        final ClipFeedViewHolder holder = new ClipFeedViewHolder(view, parent.getContext(),
                mFeedActionDelegate);

        // The holder hides the options button (the feed and discover show none); a list shows it.
        View options = view.findViewById(R.id.clipItem_options);
        if (options != null) {
            options.setVisibility(View.VISIBLE);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (mOnClipActionListener != null && position != RecyclerView.NO_POSITION) {
                        mOnClipActionListener.onClipOptionsRequested(getItem(position));
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ClipFeedViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        FeedItem feedItem = new FeedItem();
        feedItem.setType(FeedItem.TYPE_CLIP);
        feedItem.setTimestamp(-1L);
        feedItem.setContent(getItem(position));
        // Binding resets the preview; it plays again only with auto-play on.
        holder.bind(new MultiTypeAdapter.Item(FeedItem.TYPE_CLIP, feedItem), position);
        if (mAutoPlay) {
            holder.play();
        }
    }

    @Override
    public void onViewRecycled(ClipFeedViewHolder holder) {
        holder.reset();
        super.onViewRecycled(holder);
    }

    /**
     * Passes the card's actions on to the clip action listener.
     */
    private class FeedActionDelegate implements OnFeedActionListener {
        @Override
        public void onClipSelected(Clip clip, View transitionView) {
            if (mOnClipActionListener != null) {
                mOnClipActionListener.onClipSelected(clip);
            }
        }

        @Override
        public void onFeedOptionsRequested(FeedItem feedItem) {
            if (mOnClipActionListener != null) {
                mOnClipActionListener.onClipOptionsRequested((Clip) feedItem.getContent());
            }
        }

        @Override
        public void onEventSelected(Event event, OnOperationCallback<Event> callback) { }

        @Override
        public void onChannelSelected(Channel channel, View transitionIconView) { }
    }
}
