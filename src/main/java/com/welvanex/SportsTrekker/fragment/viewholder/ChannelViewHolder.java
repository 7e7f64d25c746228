/*
 * Binds a feed item whose content is a Channel by showing the channel title, an avatar icon and a
 * background banner. Each image load goes through ImageUtil with a Validator that compares the id
 * captured when the request started against mChannelId. A late result for a recycled row is
 * therefore rejected. Each image fades in when ImageUtil reports that it should animate. A tap on
 * the row reports the channel together with the icon view to the feed listener.
 */
package com.welvanex.SportsTrekker.fragment.viewholder;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.Validator;

public class ChannelViewHolder extends MultiTypeAdapter.ViewHolder implements View.OnClickListener {
    private static final String TAG = "ChannelViewHolder";

    private FeedItem mFeedItem;
    /**
     * Id of the channel currently bound; both validators read it when a load completes, not when
     * it starts.
     */
    private String mChannelId;

    private Context mContext;
    private OnFeedActionListener mListener;

    private TextView mChannelName;
    private ImageView mChannelIcon;
    private ImageView mChannelBackground;

    public ChannelViewHolder(View itemView, Context context, OnFeedActionListener listener) {
        super(itemView);

        mContext = context;
        mListener = listener;

        mChannelName = (TextView) itemView.findViewById(R.id.recommendationChannel_name);
        mChannelIcon = (ImageView) itemView.findViewById(R.id.recommendationChannel_avatar);
        mChannelBackground = (ImageView) itemView.findViewById(R.id.recommendationChannel_backgroundImage);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(MultiTypeAdapter.Item data, int position) {
        mFeedItem = (FeedItem) data.getValue();

        // Content that is not a Channel skips setChannelData, leaving the previous name and images
        // on screen.
        if(mFeedItem != null && mFeedItem.getContent() != null && mFeedItem.getContent() instanceof Channel) {
            Channel channel = (Channel) mFeedItem.getContent();

            mChannelId = channel.getId();

            setChannelData();
        }
    }

    @Override
    public void onClick(View v) {
        if(mListener != null && mFeedItem != null) {
            // The switch has only a default branch, so a tap on the item view, the only view wired
            // to this listener, always selects the channel.
            switch(v.getId()) {
                default:
                    mListener.onChannelSelected((Channel) mFeedItem.getContent(), mChannelIcon);
                    break;
            }
        }
    }



    private void setChannelData() {
        final Channel channel = (Channel) mFeedItem.getContent();

        // Channel name.
        mChannelName.setText(channel.getTitle());

        // Without a context the title is still updated, but the images are neither cleared nor
        // reloaded.
        if(mContext == null) {
            AppLog.d(TAG, "Invalid context!");
        } else {
            // Clear images.
            mChannelIcon.setImageDrawable(null);
            // Both images are cleared before loading, so a recycled row shows no stale icon or
            // banner while the new ones load.
            mChannelBackground.setImageDrawable(null);

            // Load the icon and background images.
            setIcon(mContext, channel.getId(), channel.getIconUri());
            loadBackground(mContext, channel.getId(), channel.getImageUri());
        }
    }

    /**
     * Loads the avatar; the captured id makes the validator reject the result once the row has
     * been rebound to another channel.
     */
    private void setIcon(final Context context, final String id, @Nullable Uri uri) {
        ImageUtil.setAvatarImage(mChannelIcon, uri, new Validator() {
            @Override
            public boolean isValid() {
                return (mChannelId != null && mChannelId.equals(id));
            }
        }, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(Exception error, Boolean shouldAnimate) {
                if(shouldAnimate) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                    mChannelIcon.startAnimation(anim);
                }
            }
        });
    }

    /**
     * Same stale-result check as setIcon, but uses the banner placeholder for the background
     * image.
     */
    private void loadBackground(final Context context, final String id, @Nullable Uri uri) {
        ImageUtil.setImage(mChannelBackground, uri, R.drawable.placeholder_banner, new Validator() {
            @Override
            public boolean isValid() {
                return (mChannelId != null && mChannelId.equals(id));
            }
        }, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(Exception error, Boolean shouldAnimate) {
                if(shouldAnimate) {
                    mChannelBackground.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_fast));
                }
            }
        });
    }
}
