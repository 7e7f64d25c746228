/*
 * Renders one event card in a feed list: a channel header with a tappable bold channel name,
 * flavor text and a relative post time, and below it the event banner with a status badge, a
 * sticker, the title, the date and the view count. bind stores the FeedItem and fills the header
 * and then the event views, leaving the shown event in mEvent for the click handler. Each image
 * load passes a validator that checks whether the holder still shows the channel or event id
 * captured when the load began. Tapping the card hands the event to the listener, and if its
 * callback reports an upcoming event a countdown message fades in, then fades out after 2.5
 * seconds.
 */
package com.welvanex.SportsTrekker.fragment.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.LayoutUtil;
import com.welvanex.SportsTrekker.util.TimeUtil;
import com.welvanex.SportsTrekker.util.Validator;

public class EventFeedViewHolder extends MultiTypeAdapter.ViewHolder implements View.OnClickListener {

    private static final String TAG = "EventFeedViewHolder";
    private TextView featuredText;
    private ImageView channelIcon;
    private TextView channelActionLabel;
    private TextView channelTimeLabel;

    private ImageView eventBackgroundImage;
    private ImageView stickerImageView;
    private View darkenOverlayImageView;
    private TextView eventTitleText;
    private TextView eventDateTextView;
    private TextView eventStatusTextView;
    private TextView eventViewsTextView;

    private View eventDateCountSeparator;
    private View eventMessageLayout;
    private TextView eventMessageLine1TextView;
    private TextView eventMessageLine2TextView;

    private Context mContext;
    private FeedItem mFeedItem;
    private Event mEvent;
    private OnFeedActionListener mListener;
    private String mChannelId;
    /**
     * Starts false and is set true only in onClick for the card, and nothing resets it. Both
     * showing the upcoming message and its delayed hide require it, so the message cannot appear
     * before the first tap on this holder.
     */
    private boolean mCanAnimateMessageView = false;

    /**
     * Looks up every child view once, applies the optional ratio, hides the views this card never
     * uses and routes clicks to onClick. With useHalfRatio the percent aspect ratio, which is
     * width over height, becomes 3, so a 900 px wide banner is laid out 300 px tall.
     */
    public EventFeedViewHolder(View itemView, Context context, OnFeedActionListener listener,
                               boolean useHalfRatio) {
        super(itemView);

        mContext = context;
        mListener = listener;

        // Feed item header.
        channelIcon = (ImageView) itemView.findViewById(R.id.feedChannelHeader_icon);
        channelActionLabel = (TextView) itemView.findViewById(R.id.feedChannelHeader_actionLabel);
        channelTimeLabel = (TextView) itemView.findViewById(R.id.feedChannelHeader_timeLabel);

        // Main event views.
        eventBackgroundImage = (ImageView) itemView.findViewById(R.id.eventItem_background);
        stickerImageView = (ImageView) itemView.findViewById(R.id.eventItem_sticker);
        darkenOverlayImageView = itemView.findViewById(R.id.eventItem_overlay);
        eventTitleText = (TextView) itemView.findViewById(R.id.eventItem_title);
        eventDateTextView = (TextView) itemView.findViewById(R.id.eventItem_date);
        eventStatusTextView = (TextView) itemView.findViewById(R.id.eventItem_status);
        eventViewsTextView = (TextView) itemView.findViewById(R.id.eventItem_views);

        // Event feedback message views (visible only for a few seconds after click).
        eventDateCountSeparator = itemView.findViewById(R.id.eventItem_data_view_separator);
        eventMessageLayout = itemView.findViewById(R.id.eventItem_messageLayout);
        eventMessageLine1TextView = (TextView) itemView.findViewById(R.id.eventItem_messageLine1);
        eventMessageLine2TextView = (TextView) itemView.findViewById(R.id.eventItem_messageLine2);
        featuredText = (TextView) itemView.findViewById(R.id.feed_featured_text);

        // Set 3:1 aspect ratio when necessary.
        if (useHalfRatio) {
            View backgroundLayout = itemView.findViewById(R.id.eventItem_parentLayout);
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams)
                    backgroundLayout.getLayoutParams();
            // The edited percent info is applied by passing the params back through
            // setLayoutParams, which requests a new layout.
            params.getPercentLayoutInfo().aspectRatio = 3f;
            backgroundLayout.setLayoutParams(params);
        }

        // Hide unused views.
        eventMessageLayout.setVisibility(View.GONE);
        itemView.findViewById(R.id.eventItem_channelName).setVisibility(View.GONE);
        itemView.findViewById(R.id.eventItem_optionsButton).setVisibility(View.GONE);

        // Setup listeners.
        View eventView = itemView.findViewById(R.id.eventItem_layout);
        // Each container is null-checked so that layouts that leave one out still bind without
        // crashing.
        if (eventView != null) {
            eventView.setOnClickListener(this);
        }
        View authorView = itemView.findViewById(R.id.feedChannelHeader_authorLayout);
        if (authorView != null) {
            authorView.setOnClickListener(this);
        }
        View headerOptions = itemView.findViewById(R.id.feedChannelHeader_options);
        if (headerOptions != null) {
            headerOptions.setOnClickListener(this);
        }
    }

    @Override
    public void bind(MultiTypeAdapter.Item item, int position) {
        mFeedItem = (FeedItem) item.getValue();
        setFeaturedText();
        setAuthorData();
        setEventData();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the first bind, or when no listener was given, are ignored.
        if (mListener != null && mFeedItem != null) {
            switch (v.getId()) {
                case R.id.feedChannelHeader_authorLayout:
                    mListener.onChannelSelected(mFeedItem.getAuthor(), channelIcon);
                    break;

                case R.id.eventItem_layout:
                    // Only a successful result whose status is upcoming shows the countdown, so
                    // live, archived or failed selections show no message.
                    OnOperationCallback<Event> callback = new OnOperationCallback<Event>() {
                        @Override
                        public void onCompleted(Exception e, Event result) {
                            if (e == null && result != null &&
                                result.getStatus() == Event.STATUS_UPCOMING) {
                                showUpcomingFeedback(result);
                            }
                        }
                    };
                    mListener.onEventSelected(mEvent, callback);

                    // Enables showUpcomingFeedback for this holder from now on.
                    mCanAnimateMessageView = true;
                    break;

                case R.id.feedChannelHeader_options:
                    mListener.onFeedOptionsRequested(mFeedItem);
                    break;
            }
        }
    }

    private void setFeaturedText()  {
        if (featuredText != null && mContext != null) {
            featuredText.setText(mContext.getString(R.string.feed_featured));
        }
    }

    /**
     * Clears the icon and both labels first, so a holder reused for an item without an author
     * keeps nothing from the previous item. It then builds the label as the upper-cased channel
     * title, bold and clickable, followed by a space and the item's flavor text.
     */
    private void setAuthorData() {
        //If we are missing views, we've got issues, so return.
        if (channelIcon == null || channelActionLabel == null || channelTimeLabel == null) {
            return;
        }

        channelIcon.setImageDrawable(null);
        channelActionLabel.setText("");
        channelTimeLabel.setText("");

        Channel channel = mFeedItem != null ? mFeedItem.getAuthor() : null;
        if (channel != null && mFeedItem != null) {
            mChannelId = channel.getId();
            String name = channel.getTitle();
            // A null title becomes empty, so both spans cover the range 0 to 0 and the label
            // starts with just the space and the flavor text.
            name = name == null || name.isEmpty() ? "" : name;

            SpannableStringBuilder spanTxt = new SpannableStringBuilder();
            spanTxt.append(name.toUpperCase());
            // Tapping the name opens the channel exactly as tapping the author layout does;
            // updateDrawState keeps the default link styling but turns off the underline.
            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mListener != null && mFeedItem != null) {
                        mListener.onChannelSelected(mFeedItem.getAuthor(), channelIcon);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, 0, name.length(), 0);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
            spanTxt.append(" ").append(mFeedItem.getFlavorText(mContext));
            // LinkMovementMethod routes touches on the label to the ClickableSpan; without it the
            // name would not respond.
            channelActionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            channelActionLabel.setText(spanTxt, TextView.BufferType.SPANNABLE);

            // Set the time of when a feed item was posted if a timestamp is available.
            if (mFeedItem.getTimestamp() != -1L) {
                channelTimeLabel.setVisibility(View.VISIBLE);

                boolean round = true;
                String timeString = TimeUtil.getTimeDifferenceAsString(mContext,
                        System.currentTimeMillis(), mFeedItem.getTimestamp(), round);
                channelTimeLabel.setText(mContext.getString(R.string.feed_timestamp, timeString));
            } else {
                channelTimeLabel.setVisibility(View.GONE);
            }

            // Set icon image at the end so the channel id would be setup beforehand.
            setIcon(mContext, channel.getId(), channel.getIconUri());
        } else {
            // Reached when the item or its author is null; the header stays in its cleared state.
            AppLog.e(TAG, "(bind) Invalid FEED ITEM! Event is null.");
        }
    }

    /**
     * Loads a channel icon.
     * @param context the current context.
     * @param id the channel ID.
     * @param uri the channel icon URI.
     */
    private void setIcon(final Context context, final String id, @Nullable Uri uri) {
        // The validator compares the holder's current mChannelId with the id captured here. This
        // is why setAuthorData assigns mChannelId before calling this method: once the holder is
        // bound to another channel, the check returns false for this load.
        ImageUtil.setAvatarImage(channelIcon, uri, new Validator() {
            @Override
            public boolean isValid() {
                return mChannelId != null && mChannelId.equals(id);
            }
        }, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(Exception e, Boolean shouldAnimate) {
                if (shouldAnimate) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                    channelIcon.startAnimation(anim);
                }
            }
        });
    }

    /**
     * Picks a status label from the event state and a sticker from its purchase and privacy flags.
     * It shows or hides the title, date and count depending on whether the event is featured,
     * colours the status badge and starts the banner load. With no content it clears mEvent, the
     * sticker, the status, the views and the banner instead.
     */
    private void setEventData() {
        // Clear texts.
        eventTitleText.setText("");
        eventDateTextView.setText("");

        // Drawables and colours are resolved with the banner view's context; strings use mContext.
        Context context = eventBackgroundImage.getContext();

        if (mFeedItem != null && mFeedItem.getContent() != null) {
            final Event event = (Event) mFeedItem.getContent();

            // Create the status string.
            String status;
            switch (event.getStatus()) {
                case Event.STATUS_LIVE:
                    status = mContext.getString(R.string.event_status_live);
                    break;

                // Archived events show their recorded length when the end time is after the start
                // time, and the generic archived text otherwise.
                case Event.STATUS_ARCHIVED:
                    status = getEventLength();
                    if (status == null) {
                        status = mContext.getString(R.string.event_status_archived);
                    }
                    break;

                case Event.STATUS_UPCOMING:
                    status = mContext.getString(R.string.event_status_upcoming);
                    break;

                case Event.STATUS_TESTING:
                    status = mContext.getString(R.string.event_status_testing);
                    break;

                default:
                    status = mContext.getString(R.string.event_status_unknown);
                    break;
            }

            // Purchasable is checked first, so a purchasable private event shows the locked or
            // unlocked sticker, not the private one.
            if (event.isEventPurchasable()) {
                if (event.wasPurchased()) {
                    stickerImageView.setImageDrawable(ContextCompat.getDrawable(
                            context, R.drawable.ic_sticker_unlocked));
                } else {
                    stickerImageView.setImageDrawable(ContextCompat.getDrawable(
                            context, R.drawable.ic_sticker_locked));
                }
                stickerImageView.setVisibility(View.VISIBLE);
            } else {
                if (event.isPrivate()) {
                    stickerImageView.setImageDrawable(ContextCompat.getDrawable(
                            context, R.drawable.ic_sticker_private));
                    stickerImageView.setVisibility(View.VISIBLE);
                } else {
                    stickerImageView.setVisibility(View.GONE);
                }
            }

            // Set event data.
            mEvent = event;
            // Featured events keep only the banner, the sticker and the status badge. The overlay
            // is made INVISIBLE rather than GONE, so it still takes up its space in the layout.
            if (mEvent.isFeatured()) {
                // Hide all event data
                eventTitleText.setVisibility(View.GONE);
                eventDateTextView.setVisibility(View.GONE);
                eventDateCountSeparator.setVisibility(View.GONE);
                eventViewsTextView.setVisibility(View.GONE);
                darkenOverlayImageView.setVisibility(View.INVISIBLE);
            } else {
                eventTitleText.setText(event.getTitle());
                eventTitleText.setVisibility(View.VISIBLE);
                eventDateTextView.setText(TimeUtil.formatEventDate(event.getStartTime()));
                eventDateTextView.setVisibility(View.VISIBLE);
                // A null count hides both the count and its separator, so no lone divider is left
                // beside the date.
                String count = event.getViewCountText(mContext);
                if (count != null) {
                    eventViewsTextView.setText(count);
                    eventViewsTextView.setVisibility(View.VISIBLE);
                    eventDateCountSeparator.setVisibility(View.VISIBLE);
                } else {
                    eventViewsTextView.setVisibility(View.GONE);
                    eventDateCountSeparator.setVisibility(View.GONE);
                }

                darkenOverlayImageView.setVisibility(View.VISIBLE);
            }

            // Set the final event status.
            eventStatusTextView.setText(status);

            // Live events get a badge in the welvanexRed colour and every other status gets the
            // neutral badge colour; both use the same corner radius.
            if(event.getStatus() == Event.STATUS_LIVE) {
                Drawable categoryBackground = ImageUtil.createRoundedRectangle(ContextCompat.getColor(context, R.color.welvanexRed), eventStatusTextView.getResources().getDimensionPixelSize(R.dimen.channel_category_radius));
                eventStatusTextView.setBackground(categoryBackground);
            } else {
                Drawable categoryBackground = ImageUtil.createRoundedRectangle(ContextCompat.getColor(context, R.color.event_status_badge_bg), eventStatusTextView.getResources().getDimensionPixelSize(R.dimen.channel_category_radius));
                eventStatusTextView.setBackground(categoryBackground);
            }

            // Load and set the banner image.
            eventBackgroundImage.setImageDrawable(null);
            loadBackground(event.getId(), event.getImageUri());
        } else {
            mEvent = null;
            stickerImageView.setVisibility(View.GONE);
            eventStatusTextView.setText("");
            eventViewsTextView.setText("");
            eventBackgroundImage.setImageDrawable(null);
            AppLog.e(TAG, "(bind) Invalid FEED ITEM! Event is null.");
        }
    }

    /**
     * Loads the banner over a placeholder. The validator reports whether mEvent still has the id
     * captured here, which is why setEventData assigns mEvent before calling this. The fade-in
     * runs only when the callback passes true.
     */
    private void loadBackground(final String id, @Nullable Uri uri) {
        final Context context = itemView.getContext();
        ImageUtil.setImage(eventBackgroundImage, uri, R.drawable.placeholder_banner,
                new Validator() {
                    @Override
                    public boolean isValid() {
                        return mEvent != null && mEvent.getId() != null &&
                                mEvent.getId().equals(id);
                    }
                }, new OnOperationCallback<Boolean>() {
                    @Override
                    public void onCompleted(Exception e, Boolean shouldAnimate) {
                        if (shouldAnimate) {
                            Animation anim = AnimationUtils.loadAnimation(
                                    context, R.anim.fade_in_fast);
                            eventBackgroundImage.startAnimation(anim);
                        }
                    }
                });
    }

    /**
     * Runs only when the message is not already visible and a tap has happened, so repeated taps
     * within the 2.5 s window do not show it again.
     */
    private void showUpcomingFeedback(Event event) {
        if (eventMessageLayout.getVisibility() != View.VISIBLE && mCanAnimateMessageView) {
            final int delay = 2500;

            boolean absoluteDif = false;
            String timeString = TimeUtil.getTimeDifferenceAsString(mContext, event.getStartTime(),
                    System.currentTimeMillis(), absoluteDif);
            // When TimeUtil returns no string, the generic sit tight and soon lines replace the
            // countdown text.
            if (timeString == null) {
                eventMessageLine1TextView.setText(mContext.getString(R.string.times_sit_tight));
                eventMessageLine2TextView.setText(mContext.getString(R.string.times_soon));
            } else {
                eventMessageLine1TextView.setText(mContext.getString(R.string.times_sit_tight_in));
                eventMessageLine2TextView.setText(timeString);
            }

            // The delayed hide below checks for this VISIBLE state before fading the layout out.
            eventMessageLayout.setVisibility(View.VISIBLE);
            LayoutUtil.fadeIn(mContext, eventMessageLayout);

            // Schedule the message to disappear.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The hide is skipped if the layout was already hidden. The Handler is bound
                    // to the Looper of the thread that called showUpcomingFeedback, so the hide
                    // runs on that thread.
                    if (mContext != null && eventMessageLayout != null &&
                            mCanAnimateMessageView && eventMessageLayout.getVisibility() == View.VISIBLE) {
                        LayoutUtil.fadeOut(mContext, eventMessageLayout);
                        eventMessageLayout.setVisibility(View.GONE);
                    }
                }
            }, delay);
        }
    }

    @Nullable
    private String getEventLength() {
        String result = null;
        if (mFeedItem.getContent() != null) {
            Event event = (Event) mFeedItem.getContent();

            long duration = (event.getEndTime() - event.getStartTime()) / 1000;
            if (duration > 0) {
                result = TimeUtil.getDurationAsString(mContext, (int) duration);
            }
        }
        return result;
    }
}
