/*
 * Shows a horizontal row of featured channel avatars inside the feed. Each bind builds a new
 * ChannelProvider seeded with the item's featured channel list, empties the avatar adapter,
 * subscribes this holder and only then refreshes. The provider's subscriber callbacks then fill,
 * replace or empty the adapter. Tapping an avatar forwards the channel and its view to the feed
 * listener.
 */
package com.welvanex.SportsTrekker.fragment.viewholder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.ChannelAvatarListAdapter;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.provider.ChannelProvider;
import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class FeaturedChannelsFeedViewHolder extends MultiTypeAdapter.ViewHolder implements ChannelProvider.Subscriber, ChannelAvatarListAdapter.OnClickChannelListener {

    private static final String TAG = "FeaturedChannelsFeedViewHolder";
    private Context mContext;
    private ChannelProvider mProvider;
    private ChannelAvatarListAdapter mAdapter;
    private OnFeedActionListener mListener;


    /**
     * The adapter starts empty and stays the same instance for the holder's whole life; binds
     * change only its contents.
     */
    public FeaturedChannelsFeedViewHolder(View itemView, Context context, OnFeedActionListener listener) {
        super(itemView);

        mContext = context;
        mListener = listener;

        RecyclerView channelFeaturedRecyclerView = (RecyclerView)itemView.findViewById(R.id.channelAvatarList_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAdapter = new ChannelAvatarListAdapter(new ArrayList<Channel>());
        channelFeaturedRecyclerView.setLayoutManager(linearLayoutManager);
        channelFeaturedRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void bind(MultiTypeAdapter.Item item, int position) {
        ChannelProvider provider;
        FeedItem feedItem = (FeedItem) item.getValue();
        // A null item leaves the current provider and avatars unchanged.
        if(feedItem != null) {

            List<Channel> featuredChannels = feedItem.getFeaturedChannels();
            // A wrong type or a missing or empty channel list is only logged; binding continues
            // with that list as it is, even when it is null.
            if (feedItem.getType() != FeedItem.TYPE_FEATURED_CHANNELS ||
                    !feedItem.getIsFeatured() || featuredChannels == null || featuredChannels.isEmpty()) {
                AppLog.e(TAG, "(bind) Invalid FEED ITEM! Should be featured with channel list.");
            }
            // A new provider is created on each bind, so channels from a previously bound item are
            // never carried over.
            provider = new ChannelProvider(mContext);
            provider.setItems(featuredChannels);

            mAdapter.clear();
            mAdapter.setOnClickChannelListener(this);

            mProvider = provider;
            //This must happen before we refresh the provider to collect our channels.
            mProvider.setSubscriber(this);
            mProvider.refresh();
        }

    }

    @Override
    public void onChannelsObtained(List<Channel> channels) {
        mAdapter.addAll(channels);
    }

    @Override
    public void onChannelsInvalidated(List<Channel> channels) {
        mAdapter.clear();
        mAdapter.addAll(channels);
    }

    @Override
    public void onChannelsCleared() {
        mAdapter.clear();
    }

    /**
     * Failures are ignored, and the row keeps whatever avatars it already shows.
     */
    @Override
    public void onFailure(Exception e) {

    }

    @Override
    public void onClickChannel(ChannelAvatarListAdapter adapter, Channel channel, View transitionView) {
        if(mListener != null) {
            mListener.onChannelSelected(channel, transitionView);
        }
    }
}
