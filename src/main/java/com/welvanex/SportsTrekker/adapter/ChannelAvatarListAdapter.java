package com.welvanex.SportsTrekker.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.Validator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Display a set of channels. Includes only channel icons that can be clicked.
 *
 * @see Channel
 */
public class ChannelAvatarListAdapter extends ArrayRecyclerAdapter<Channel, ChannelAvatarListAdapter.ViewHolder> {

    private static final String TAG = "ChannelAvatarListAdapter";
    private OnClickChannelListener mOnClickChannelListener;


    /**
     * @param objects List of channels to display.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(T[])
     */
    public ChannelAvatarListAdapter(@NonNull Channel[] objects) {
        super(objects);
    }

    /**
     * @param objects List of channels to display.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(List)
     */
    public ChannelAvatarListAdapter(@NonNull List<Channel> objects) {
        super(objects);
    }

    /**
     * Listen for click events on the list of channels.
     *
     * @param listener The listener that will be notified.
     */
    public void setOnClickChannelListener(OnClickChannelListener listener) {
        mOnClickChannelListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.view_channel_avatar_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Channel channel = getItem(position);
        holder.channel = channel;
        // Rows accept clicks only while a listener is set. This call overrides the clickable state
        // that setOnClickListener turned on in the constructor.
        holder.itemView.setClickable(mOnClickChannelListener != null);
        // Clears the old avatar so a recycled holder does not show the previous channel while the
        // new one loads.
        holder.avatar.setImageDrawable(null);
        setAvatar(holder, channel.getId(), channel.getIconUri());
    }

    private void onClick(Channel channel, View transitionIconView) {
        if (mOnClickChannelListener != null) {
            mOnClickChannelListener.onClickChannel(this, channel, transitionIconView);
        }
    }

    private void setAvatar(final ViewHolder viewHolder, final String id, @Nullable Uri uri) {
        final Context context = viewHolder.itemView.getContext();
        // The avatar is applied only if the holder still shows the channel with this id when
        // loading finishes. A null current id counts as a mismatch.
        ImageUtil.setAvatarImage(viewHolder.avatar, uri,
                new Validator() {
                    @Override public boolean isValid() {
                        String newId = viewHolder.channel.getId();
                        return newId != null && newId.equals(id);
                    }
                },
                new OnOperationCallback<Boolean>() {
                    @Override public void onCompleted(Exception e, Boolean result) {
                        // The fade-in plays only when an avatar was actually set.
                        if (result) {
                            Animation myFadeInAnimation =
                                    AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                            viewHolder.avatar.startAnimation(myFadeInAnimation);
                        }
                    }
                });
    }

    /** View for a channel item. */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Channel channel;
        private CircleImageView avatar;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = (CircleImageView) itemView.findViewById(R.id.channelAvatarItem_avatar);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The avatar is passed as the view to transition from.
            ChannelAvatarListAdapter.this.onClick(channel, avatar);
        }
    }

    /** Listener for clicking a channel in the list. */
    public interface OnClickChannelListener {
        /**
         * Called when a channel was clicked.
         *
         * @param adapter        The adapter which displays channels.
         * @param channel        The channel that was clicked.
         * @param transitionView A view in the channel item to use for transitioning to a channel
         *                       activity.
         */
        void onClickChannel(ChannelAvatarListAdapter adapter, Channel channel, View transitionView);
    }
}
