/*
 * Carries out user actions on feed items: sharing, copying links and following a channel. Share
 * and copy branch on the item type and cast its content to Event or Clip, then take the title and
 * share url from it. They either start a share intent, also reported through AppsFlyerUtil, or
 * copy the link to the clipboard and show a toast. setFollowing sends the change through K360Api
 * and, on success, shows a toast and stores the returned profile in AccountManager.
 */
package com.welvanex.SportsTrekker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.manager.AccountManager;

public class FeedUtils {

    private static final String TAG = "FeedUtils";

    /**
     * tag becomes the request code of startActivityForResult, so the calling activity can tell
     * this share's result apart. Items that are neither events nor clips are ignored without
     * logging.
     */
    public static void shareFeedItem(Activity activity, int tag, FeedItem item) {
        if (activity != null) {
            // An author is needed because the event subtitle is the author's title. Clips also
            // require one, although they use the clip owner instead.
            if (item == null || item.getAuthor() == null || item.getContent() == null) {
                AppLog.e(TAG, "Cannot Share, feed content is INVALID!");
            } else {
                switch (item.getType()) {
                    case FeedItem.TYPE_EVENT: {
                        // The cast assumes TYPE_EVENT items carry an Event as content; any other
                        // content type throws ClassCastException.
                        Event event = (Event) item.getContent();
                        String title = event.getTitle();
                        String url = event.getShareUrl();
                        String subTitle = item.getAuthor().getTitle();
                        Intent intent = IntentUtil.createShareEventIntent(activity, title, subTitle, url);
                        activity.startActivityForResult(intent, tag);
                        // Reported after the share activity is started, with the description
                        // "Event_<id>"; a null id means AppsFlyerUtil.shared sends nothing.
                        AppsFlyerUtil.shared(activity, "Event", event.getId());
                        break;
                    }
                    case FeedItem.TYPE_CLIP: {
                        Clip clip = (Clip) item.getContent();
                        String title = clip.getText();
                        String url = clip.getShareUrl();
                        String subTitle = clip.getOwnerUsername();
                        Intent intent = IntentUtil.createShareClipIntent(activity, title, subTitle, url);
                        activity.startActivityForResult(intent, tag);
                        AppsFlyerUtil.shared(activity, "Clip", clip.getId());
                        break;
                    }
                }
            }
        }
    }

    public static void copyFeedLink(Activity activity, FeedItem item) {
        if (activity != null) {
            // Unlike sharing, copying needs no author; only the content is checked.
            if (item != null && item.getContent() != null) {
                switch (item.getType()) {
                    case FeedItem.TYPE_EVENT:
                        Event event = (Event) item.getContent();
                        copyEventLink(activity, event);
                        break;
                    case FeedItem.TYPE_CLIP:
                        Clip clip = (Clip) item.getContent();
                        copyClipLink(activity, clip);
                        break;
                }
            } else {
                AppLog.e(TAG, "(copyFeedLink) No feed item/content to copy link from.");
            }
        }
    }

    public static void copyEventLink(Activity activity, Event event) {
        if (activity != null && event != null) {
            String title = event.getTitle();
            String url = event.getShareUrl();
            StringUtil.copyToAndroidClipboard(activity, title, url);
            Toast.makeText(activity, activity.getString(R.string.phrase_link_copied), Toast.LENGTH_SHORT).show();
        }
    }


    public static void copyClipLink(Activity activity, Clip clip) {
        if (activity != null && clip != null) {
            String title = clip.getText();
            String url = clip.getShareUrl();
            StringUtil.copyToAndroidClipboard(activity, title, url);
            Toast.makeText(activity, activity.getString(R.string.phrase_link_copied), Toast.LENGTH_SHORT).show();
        }
    }

    public static void setFollowing(final Context context,
                                    Profile profile,
                                    final Channel channel,
                                    final boolean following) {
        // The request is sent only when context, profile and channel are all present; otherwise
        // nothing happens and nothing is logged.
        if (context != null && profile != null && channel != null) {
            K360Api.with(context)
                    .setFollowing(profile, channel.getId(), following, new K360Api.EditResponseListener() {
                        @Override
                        public void onEditResponse(K360Api.RequestException error, Profile profile, boolean success) {
                            if (!success) {
                                AppLog.w(TAG, "(onResponse) Failed to change following status!");
                                Toast.makeText(context, context.getString(R.string.error_channel_follow), Toast.LENGTH_SHORT).show();
                            } else {
                                AppLog.d(TAG, "(onResponse) Changed following status");
                                // The format string is chosen by the requested direction
                                // (following or unfollowing) and filled with the channel title.
                                String msg = context.getString(
                                        following ? R.string.phrase_following_channel
                                                : R.string.phrase_unfollowing_channel,
                                        channel.getTitle());
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                                // Update profile
                                AccountManager.getInstance().updateProfile(profile);
                            }
                        }
                    });
        }
    }

}
