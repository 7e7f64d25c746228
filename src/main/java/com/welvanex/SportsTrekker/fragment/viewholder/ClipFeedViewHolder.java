/*
 * Shows one clip feed item: an author header, the clip and event titles, the clip length, a
 * preview thumbnail, and a muted inline video that loops. Each holder owns one MediaPlayer, which
 * draws into a Surface wrapping the TextureView's SurfaceTexture. bind resets the player first.
 * play then sets the data source and posts prepareAsync. onPrepared starts muted playback and
 * fades the preview out, and onCompletion restarts the clip to loop it. If play runs with
 * auto-play on before the surface exists, the request waits in shouldAutoPlay until
 * onSurfaceTextureAvailable performs it.
 */
package com.welvanex.SportsTrekker.fragment.viewholder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.adapter.MultiTypeAdapter;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.listener.OnFeedActionListener;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.TimeUtil;
import com.welvanex.SportsTrekker.util.Validator;

import java.io.IOException;

public class ClipFeedViewHolder extends MultiTypeAdapter.ViewHolder implements View.OnClickListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    Animation.AnimationListener, MediaPlayer.OnErrorListener,
    TextureView.SurfaceTextureListener {
    private static final String TAG = "ClipFeedViewHolder";

    /**
     * Created once in the constructor and reused for every clip this holder binds; reset() returns
     * it to the idle state before each new clip.
     */
    private final MediaPlayer mediaPlayer;

    private final View preview;
    private final TextureView videoOut;
    private final ImageView previewImage;
    private ImageView channelIcon;
    private TextView channelActionLabel;
    private TextView channelTimeLabel;
    private final TextView lengthTextView, clipTitle, eventTitle;
    private Clip clip;
    /**
     * shouldAutoPlay holds a play request waiting for a surface. hasDataSource is set only after
     * setDataSource succeeds, and the posted prepare checks it.
     */
    private boolean shouldAutoPlay, hasDataSource;
    /**
     * Created in onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed; it is null
     * while no surface exists.
     */
    private Surface outputSurface;

    private String mChannelId;
    private FeedItem mFeedItem;

    /**
     * Gates playback on bind in setClipData, and decides in play whether a missing surface defers
     * the request.
     */
    private boolean mAutoPlay;

    private Context mContext;
    private OnFeedActionListener mListener;
    private TextView featuredText;

    public ClipFeedViewHolder(View itemView, Context context, OnFeedActionListener listener) {
        super(itemView);

        mContext = context;
        mListener = listener;

        mAutoPlay = false;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        channelIcon = (ImageView) itemView.findViewById(R.id.feedChannelHeader_icon);
        channelActionLabel = (TextView) itemView.findViewById(R.id.feedChannelHeader_actionLabel);
        channelTimeLabel = (TextView) itemView.findViewById(R.id.feedChannelHeader_timeLabel);
        clipTitle = (TextView) itemView.findViewById(R.id.clipItem_title);
        eventTitle = (TextView) itemView.findViewById(R.id.clipItem_eventTitle);
        preview = itemView.findViewById(R.id.clipItem_preview);
        videoOut = (TextureView) itemView.findViewById(R.id.clipItem_videoOutput);
        previewImage = (ImageView) itemView.findViewById(R.id.clipItem_previewImage);
        lengthTextView = (TextView) itemView.findViewById(R.id.clipItem_length);
        featuredText = (TextView) itemView.findViewById(R.id.feed_featured_text);

        itemView.setOnClickListener(this);
        videoOut.setSurfaceTextureListener(this);

        // These views are looked up by id and may be absent, so each one is null-checked before it
        // is wired.
        if(eventTitle != null) {
            eventTitle.setOnClickListener(this);
        }

        View authorView = itemView.findViewById(R.id.feedChannelHeader_authorLayout);
        if(authorView != null) {
            authorView.setOnClickListener(this);
        }

        View headerOptions = itemView.findViewById(R.id.feedChannelHeader_options);
        if(headerOptions != null) {
            headerOptions.setOnClickListener(this);
        }

        // The per-clip options control is hidden; header options are reached through
        // feedChannelHeader_options instead.
        View options = itemView.findViewById(R.id.clipItem_options);
        if(options != null) {
            options.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(MultiTypeAdapter.Item data, int position) {
        mFeedItem = (FeedItem) data.getValue();

        // The order matters: setClipData assigns the clip field, and setClipName reads it
        // afterwards.
        setFeaturedText();
        setAuthorData();
        setClipData();
        setClipName();
        setClipLength();
    }

    @Override
    public void onClick(View v) {
        if(mFeedItem != null && mListener != null) {
            switch (v.getId()) {
                case R.id.feedChannelHeader_authorLayout:
                    mListener.onChannelSelected(mFeedItem.getAuthor(), channelIcon);
                    break;

                case R.id.feedChannelHeader_options:
                    mListener.onFeedOptionsRequested(mFeedItem);
                    break;

                // The event title opens the clip's event through the MediaPlayerManager singleton
                // instead of through the listener.
                case R.id.clipItem_eventTitle:
                    if (clip != null) {
                        MediaPlayerManager.getInstance().open(v.getContext(), clip.getEventId());
                    }
                    break;

                // Covers taps on the item view; clip may be null here when the content held no
                // clip.
                default:
                    mListener.onClipSelected(clip, previewImage);
                    break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Zero volume on both channels keeps the inline preview silent.
        mp.setVolume(0, 0);
        mp.start();

        Animation anim = AnimationUtils.loadAnimation(videoOut.getContext(), R.anim.fade_out_slow);
        anim.setAnimationListener(this);
        // The listener is this holder; view animations do not change the view's own alpha, so
        // onAnimationEnd hides the preview to keep it from reappearing at full opacity.
        preview.startAnimation(anim);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restarting on completion loops the clip, still muted.
        mp.setVolume(0, 0);
        mp.start();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        preview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.e(TAG, "(ViewHolder.onError) Failed to play video!");

        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any earlier wrapper is released before the new SurfaceTexture is wrapped.
        if (outputSurface != null) {
            outputSurface.release();
        }

        outputSurface = new Surface(surface);
        mediaPlayer.setSurface(outputSurface);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Performs the play request that play() deferred while no surface existed, then clears it
        // so it runs only once.
        if (shouldAutoPlay) {
            this.play();
            shouldAutoPlay = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is detached before the surface is released. Returning true lets TextureView
        // release the SurfaceTexture itself.
        mediaPlayer.setSurface(null);
        if (outputSurface != null) {
            outputSurface.release();
        }
        outputSurface = null;

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Does nothing without a clip or while already playing. With no surface and auto-play on, it
     * only records the request; otherwise it continues even without a surface.
     */
    public void play() {
        if (clip != null && !mediaPlayer.isPlaying()) {
            if (outputSurface == null && mAutoPlay) {
                shouldAutoPlay = true;
            } else {
                try {
                    // Set the video path to the default URL.
                    Uri uri = Uri.parse(clip.getFile(clip.getDefaultFileIndex()));
                    mediaPlayer.setDataSource(videoOut.getContext(), uri);
                    hasDataSource = true;
                } catch (IOException e) {
                    AppLog.e(TAG, "(ViewHolder.play) Failed to play!", e);
                }

                // Prepare is posted to the view's message queue. If setDataSource failed, or
                // reset() ran before the post executes, hasDataSource is false and prepare is
                // skipped.
                videoOut.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasDataSource) {
                            mediaPlayer.prepareAsync();
                        }
                    }
                });
            }
        }
    }

    /**
     * Puts the player back into idle so a new data source can be set, clears both flags, and
     * undoes the fade and hiding done after onPrepared.
     */
    public void reset() {
        mediaPlayer.reset();

        shouldAutoPlay = false;
        hasDataSource = false;

        preview.clearAnimation();
        preview.setAlpha(1);
        preview.setVisibility(View.VISIBLE);
    }




    /**
     * Sets the header text for "featured" items.
     */
    private void setFeaturedText() {
        // The "featured" tag.
        if(featuredText != null && mContext != null) {
            featuredText.setText(mContext.getString(R.string.feed_featured));
        }
    }

    /**
     * Sets the feed item author data.
     */
    private void setAuthorData() {
        // The header is filled only when all three header views exist; otherwise it is left
        // untouched.
        if (channelIcon != null && channelActionLabel != null && channelTimeLabel != null) {
            // Clear image.
            channelIcon.setImageDrawable(null);

            // Clear text.
            channelActionLabel.setText("");

            // Time may not appear if not given, so clear as well.
            channelTimeLabel.setText("");

            // Get the author.
            final Channel channel = mFeedItem.getAuthor();

            // When there is no author, the header stays cleared and an error is logged.
            if (channel != null && mFeedItem != null) {
                // Stored for the icon validator in setIcon.
                mChannelId = channel.getId();

                String name = channel.getTitle();

                // Validate the channel name.
                if (name == null || name.isEmpty()) {
                    name = "";
                }

                // There is an author, init/clear the spannable.
                final SpannableStringBuilder spanTxt = new SpannableStringBuilder();

                // Add in the channel name and set the channel name to be clickable.
                spanTxt.append(name.toUpperCase());

                // For example, the name "Hoops" becomes "HOOPS"; range 0 to 5 is clickable and
                // bold, and the following " " plus flavour text stays plain.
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

                        // Removes the default link underline so the name looks like plain bold
                        // text.
                        ds.setUnderlineText(false);
                    }
                }, 0, name.length(), 0);

                // Add the bold modifier.
                spanTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);

                // Add in the action string.
                spanTxt.append(" ").append(mFeedItem.getFlavorText(mContext));

                // Without LinkMovementMethod the ClickableSpan never receives taps.
                channelActionLabel.setMovementMethod(LinkMovementMethod.getInstance());
                channelActionLabel.setText(spanTxt, TextView.BufferType.SPANNABLE);

                // Display the time since posting.
                if (mFeedItem.getTimestamp() != -1) {
                    String timeString = TimeUtil.getTimeDifferenceAsString(
                            mContext,
                            System.currentTimeMillis(),
                            mFeedItem.getTimestamp(),
                            true
                    );
                    channelTimeLabel.setText(mContext.getString(R.string.feed_timestamp, timeString));
                    channelTimeLabel.setVisibility(View.VISIBLE);

                } else {
                    channelTimeLabel.setVisibility(View.GONE);
                }

                // Load the channel icon if specified.
                setIcon(mContext, channel.getId(), channel.getIconUri());

            } else {
                AppLog.e(TAG, "(bind) Invalid FEED ITEM! Event is null.");
            }
        }
    }

    private void setIcon(final Context context, final String id, @Nullable Uri uri) {
        ImageUtil.setAvatarImage(channelIcon, uri, new Validator() {
            @Override
            public boolean isValid() {
                return (mChannelId != null && mChannelId.equals(id));
            }
        }, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(Exception error, Boolean shouldAnimate) {
                if(shouldAnimate) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                    channelIcon.startAnimation(anim);
                }
            }
        });
    }

    private void setClipData() {
        // The content is cast to Clip. A null clip skips preview loading.
        clip = (Clip) mFeedItem.getContent();

        // Resets before the new clip, so the old video stops and the preview becomes fully visible
        // again.
        reset();

        if (clip != null) {
            Uri previewUri = null;
            // A null thumbnail string leaves previewUri null, and setBackground passes it on as
            // is.
            String str = clip.getThumbnail(clip.getDefaultFileIndex());

            if (str != null) {
                previewUri = Uri.parse(str);
            }

            setBackground(clip.getId(), previewUri);

            // Only play the clip if AutoPlay is enabled.
            if (mAutoPlay) {
                this.play();
            }
        } else {
            previewImage.setImageDrawable(null);
        }
    }

    private void setClipName() {
        if (clipTitle != null && eventTitle != null && clip != null) {
            clipTitle.setText(clip.getText());
            eventTitle.setText(clip.getEventTitle());
        } else if (clipTitle != null && eventTitle != null) {
            clipTitle.setText("");
            eventTitle.setText("");
        }
    }

    private void setBackground(final String id, Uri uri) {
        // Clear the background image.
        previewImage.setImageDrawable(null);

        ImageUtil.setImage(previewImage, uri, R.drawable.placeholder_clip, new Validator() {
            @Override
            public boolean isValid() {
                // Reads the clip bound when the load completes, so once the row has been rebound
                // to a different clip the old thumbnail is rejected.
                String currentId;

                if(clip != null){
                    currentId = clip.getId();
                } else{
                    currentId = null;
                }

                return (currentId != null && currentId.equals(id));
            }
        }, new OnOperationCallback<Boolean>() {
            @Override
            public void onCompleted(Exception error, Boolean shouldAnimate) {
                if(shouldAnimate) {
                    Animation anim = AnimationUtils.loadAnimation(previewImage.getContext(), R.anim.fade_in_fast);
                    previewImage.startAnimation(anim);
                }
            }
        });
    }

    private void setClipLength() {
        if (lengthTextView != null) {
            // If there is no clip, hide the length.
            if (mFeedItem.getContent() == null) {
                lengthTextView.setVisibility(View.GONE);

            } else {
                // Show the length.
                lengthTextView.setVisibility(View.VISIBLE);

                // Process the start/end times for the length.
                Clip clip = (Clip) mFeedItem.getContent();
                // Treats the times as milliseconds and truncates to whole seconds: start 10000 and
                // end 12500 give 2, while end 10800 gives 0 and the label is hidden.
                long duration = (clip.getEndTime() - clip.getStartTime()) / 1000;

                if (duration <= 0) {
                    lengthTextView.setVisibility(View.GONE);
                } else {
                    // The long seconds value is narrowed to int for TimeUtil's formatter.
                    lengthTextView.setText(TimeUtil.getDurationAsString(mContext, (int) duration));
                }
            }
        }
    }
}
