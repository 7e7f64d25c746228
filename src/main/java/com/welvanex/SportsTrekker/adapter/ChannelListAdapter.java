/*
 * Shows channels as rows with an optional category badge, a title, a follower count, a follow
 * toggle and a round icon, and reports row clicks to one listener. Each bind fills a recycled row
 * from its channel and from AccountManager's logged-in profile, then starts an icon load that is
 * kept only while the holder still shows the same channel id. Follow taps go to
 * changeFollowingStatus, which either asks a logged-out user to log in or sends the change through
 * K360Api. The shared mIsWaitingFollowResponse flag allows one follow request at a time, and its
 * response adjusts cached follower counts and the stored profile.
 */
package com.welvanex.SportsTrekker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.activity.LoginActivity;
import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.factory.CategoryFactory;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.K360Api;
import com.welvanex.SportsTrekker.util.NotificationUtil;
import com.welvanex.SportsTrekker.util.StringUtil;
import com.welvanex.SportsTrekker.util.Validator;
import com.welvanex.SportsTrekker.widget.ToggleImageButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Display a set of channels. Includes the channel category, title, and icon that can be clicked or
 * followed by the logged-in user.
 *
 * @see Channel
 */
public class ChannelListAdapter extends ArrayRecyclerAdapter<Channel, ChannelListAdapter.ViewHolder> {

    private static final String TAG = "ChannelListAdapter";
    /**
     * Row clicks go here; whether it is set also decides, at bind time, whether rows are
     * clickable.
     */
    private OnClickChannelListener mOnClickChannelListener;

    /**
     * True from the moment a follow request is sent until its response arrives; any follow tap in
     * that window is refused with a warning.
     */
    private boolean mIsWaitingFollowResponse;


    /**
     * @param objects List of channels to display.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(T[])
     */
    public ChannelListAdapter(@NonNull Channel[] objects) {
        super(objects);
    }

    /**
     * @param objects List of channels to display.
     * @see ArrayRecyclerAdapter#ArrayRecyclerAdapter(List)
     */
    public ChannelListAdapter(@NonNull List<Channel> objects) {
        super(objects);
    }

    /**
     * Listen for click events on the list of channels.
     *
     * @param listener The listener that will be notified.
     */
    public void setOnClickChannelListener(OnClickChannelListener listener) {
        mOnClickChannelListener = listener;
        // Every row must be rebound because onBindViewHolder sets clickability from whether a
        // listener exists.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.view_channel_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The first row shows no divider. Other rows must turn it back on, because a recycled
        // holder may have been used for row 0 before.
        if (position == 0 && holder.divider != null) {
            holder.divider.setVisibility(View.GONE);
        } else if (holder.divider != null && holder.divider.getVisibility() != View.VISIBLE) {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // A channel with no category falls back to the default category, and the default
        // category's badge is hidden.
        Category category = CategoryFactory.DEFAULT;
        Channel channel = getItem(position);
        if (channel.getCategory() != null) {
            category = channel.getCategory();
        }
        if (!category.getIsDefault()) {
            // The badge background is a rounded rectangle in the category color, with its corner
            // radius taken from channel_category_radius.
            Drawable categoryBackground = ImageUtil.createRoundedRectangle(category.getColor(),
                    holder.itemView.getResources().getDimensionPixelSize(R.dimen.channel_category_radius));
            holder.category.setVisibility(View.VISIBLE);
            holder.category.setText(StringUtil.toUpperCase(category.getName()));
            holder.category.setBackground(categoryBackground);
        } else {
            holder.category.setVisibility(View.GONE);
        }

        holder.channel = channel;
        holder.title.setText(channel.getTitle());
        int followerCount = channel.getFollowerCount();
        Context context = holder.followerCount.getContext();
        setFollowerCount(holder.followerCount, context, followerCount);

        if (mOnClickChannelListener != null) {
            holder.itemView.setClickable(true);
        } else {
            holder.itemView.setClickable(false);
        }

        // A logged-out user sees every channel as not followed, with the follow button visible on
        // every row.
        boolean doesFollow = false;
        boolean doesOwn = false;
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.isLoggedIn()) {
            Profile profile = accountManager.getProfile();
            doesFollow = profile.doesFollow(channel.getId());
            doesOwn = profile.doesOwn(channel.getId());
        }

        holder.followButton.setChecked(doesFollow);
        // A profile never gets a follow button on a channel it owns.
        if (doesOwn) {
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        // The icon is cleared and hidden so a recycled row does not show the previous channel's
        // icon; setIcon then starts loading the new one.
        holder.icon.setImageDrawable(null);
        holder.icon.setVisibility(View.GONE);
        setIcon(holder, channel.getId(), channel.getIconUri());
    }

    private void setIcon(final ViewHolder viewHolder, final String id, @Nullable Uri uri) {
        final Context context = viewHolder.itemView.getContext();
        // The validator compares the holder's current channel id with the id captured at bind
        // time, so the loader can drop a result for a row rebound to another channel; a true
        // result then fades the icon in.
        ImageUtil.setAvatarImage(viewHolder.icon, uri,
                new Validator() {
                    @Override public boolean isValid() {
                        String newId = viewHolder.channel.getId();
                        return newId != null && newId.equals(id);
                    }
                },
                new OnOperationCallback<Boolean>() {
                    @Override public void onCompleted(Exception e, Boolean result) {
                        if (result) {
                            Animation myFadeInAnimation =
                                    AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                            viewHolder.icon.startAnimation(myFadeInAnimation);
                        }
                    }
                });
    }

    private void setFollowerCount(TextView followerCount, Context context, int count) {
        // Exactly one follower uses the singular string. Every other count, zero included, goes
        // through StringUtil.approximate into the plural followers_count format.
        if (count == 1) {
            followerCount.setText(context.getString(R.string.one_follower));
        } else {
            String followers = context.getString(R.string.followers_count, StringUtil.approximate(count));
            followerCount.setText(followers);
        }
    }

    /**
     * Treats the toggle's checked state as the requested follow state and reconciles it with the
     * profile. For example, a channel with 9 followers that the profile does not follow, tapped to
     * checked, sends a follow request. On success its count becomes 10 and the tapped row's text
     * is redrawn; on failure the toggle goes back to unchecked.
     */
    private void changeFollowingStatus(final ToggleImageButton button, final TextView followerCount, final String channelId) {
        if (mIsWaitingFollowResponse) {
            AppLog.w(TAG, "(changeFollowingStatus) Trying to change while waiting for response!");
            return;
        }
        AccountManager accountManager = AccountManager.getInstance();
        // The profile is fetched before the login check but is used only after that check passes.
        final Profile profile = accountManager.getProfile();
        final boolean following = button.isChecked();

        // When logged out, a fresh check is undone, a snackbar offers a button that opens
        // LoginActivity, and no request is sent.
        if (!accountManager.isLoggedIn()) {
            if (following) {
                button.setChecked(false);
            }
            final Context context = button.getContext();
            View.OnClickListener callback = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    context.startActivity(LoginActivity.newIntent(context));
                }
            };
            NotificationUtil.showDismissibleSnackbar(button, R.string.notif_log_in_to_follow,
                    R.string.notif_log_in_to_follow_button, 0, callback);
            return;
        }

        final boolean doesFollow = profile.doesFollow(channelId);
        // A request is sent only when the requested state differs from what the profile records;
        // otherwise nothing happens and the flag stays false.
        if (doesFollow != following) {
            mIsWaitingFollowResponse = true;
            final Context context = button.getContext();
            K360Api
                    .with(context)
                    .setFollowing(profile, channelId, following,
                            new K360Api.EditResponseListener() {
                                @Override
                                public void onEditResponse(K360Api.RequestException exception,
                                        Profile response, boolean success) {
                                    if (!success) {
                                        AppLog.w(TAG,
                                                "(onResponse) Failed to change following status!");
                                        Toast.makeText(context,
                                                context.getResources().getString(R.string.error_channel_follow),
                                                Toast.LENGTH_LONG).show();
                                        // On failure the toggle returns to the state the profile
                                        // recorded before the tap.
                                        button.setChecked(doesFollow);
                                    } else {
                                        AppLog.d(TAG, "(onResponse) Changed following status.");
                                        int diff;
                                        if (following) {
                                            diff = 1;
                                        } else {
                                            diff = -1;
                                        }
                                        // Every list item with this channel id has its count
                                        // changed by one, so duplicate entries stay in step. Each
                                        // match rewrites the follower text view of the row that
                                        // was tapped.
                                        for (int i = 0; i < getItemCount(); i++) {
                                            Channel channel = getItem(i);
                                            if (channel.getId().equals(channelId)) {
                                                channel.setFollowerCount(channel.getFollowerCount() + diff);
                                                setFollowerCount(followerCount, context, channel.getFollowerCount());
                                            }
                                        }
                                        // The profile returned by the server is passed to
                                        // AccountManager, whose profile onBindViewHolder reads to
                                        // set follow state.
                                        AccountManager.getInstance().updateProfile(response);
                                    }
                                    // The flag is cleared on both success and failure, so the next
                                    // follow tap is accepted.
                                    mIsWaitingFollowResponse = false;
                                }
                            });
        }
    }

    private void onClick(Channel channel, View transitionView) {
        if (mOnClickChannelListener != null) {
            mOnClickChannelListener.onClickChannel(this, channel, transitionView);
        }
    }

    /** View for a channel item. */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Channel channel;
        private final ToggleImageButton followButton;
        private final CircleImageView icon;
        private final TextView category;
        private final TextView title;
        private final TextView followerCount;
        /**
         * May be null, which is why onBindViewHolder checks it before use.
         */
        private final View divider;

        public ViewHolder(View itemView) {
            super(itemView);

            followButton = (ToggleImageButton) itemView.findViewById(R.id.channelItem_followButton);
            icon = (CircleImageView) itemView.findViewById(R.id.channelItem_icon);
            category = (TextView) itemView.findViewById(R.id.channelItem_category);
            title = (TextView) itemView.findViewById(R.id.channelItem_title);
            followerCount = (TextView) itemView.findViewById(R.id.channelItem_followerCount);
            divider = itemView.findViewById(R.id.channelItem_divider);

            itemView.setOnClickListener(this);
            // Follow button taps reach the same onClick as row taps, which tells them apart by the
            // view that was tapped.
            followButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tap passes the icon as the transition view; a follow button tap changes the
            // follow state of the channel this holder last bound.
            if (v == itemView) {
                ChannelListAdapter.this.onClick(channel, icon);
            } else if (v == followButton) {
                changeFollowingStatus(followButton, followerCount, channel.getId());
            }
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
        void onClickChannel(ChannelListAdapter adapter, Channel channel, View transitionView);
    }
}
