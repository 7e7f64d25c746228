package com.welvanex.SportsTrekker.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.R;

/**
 * Convenience methods to create common Intents.
 */
public class IntentUtil {
    private IntentUtil() {
        // hide constructor
    }

    /**
     * Creates an Intent for opening a web page in the Android browser.
     * 
     * @param link Internet address of the web page to open.
     * @return Returns the new intent.
     */
    public static Intent createOpenWebPageIntent(@NonNull String link) {
        Uri uri = Uri.parse(link);
        // ACTION_VIEW picks its handler from the URI scheme, so an http or https link opens in a
        // browser.
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Tries the market scheme first. resolveActivity returns null when no installed app handles
     * it, and the intent then falls back to the Play Store web address.
     */
    public static Intent createMarketplaceIntent(@NonNull PackageManager packageManager,
            @NonNull String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        // check if the application can be downloaded from the Google Play Store
        if ( intent.resolveActivity(packageManager) == null ) {
            // assume the browser can open a google play link
            intent = createOpenWebPageIntent("http://play.google.com/store/apps/details?id="
                    + packageName);
        }

        return intent;
    }

    /**
     * Creates an e-mail Intent to add the selected e-mail addresses.
     * 
     * @param chooserLabel Text to use to prompt user to select the e-mail client app.
     * @param subject Subject for the e-mail or {@code null} to leave the subject blank.
     * @param message Message for the e-mail or {@code null} to leave the main body of the e-mail
     *        blank.
     * @param emailAddresses E-mail addresses to add to the recipient.
     * 
     * @return Returns the Intent to add the e-mail.
     */
    public static Intent createSendEmailToIntent(@NonNull String chooserLabel, @Nullable String subject,
            @Nullable String message, String... emailAddresses) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // setData on the next line clears this type, so the intent carries only the mailto data.
        // Swapping the two calls would drop the data instead.
        emailIntent.setType("*/*");
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        if ( subject != null ) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if ( message != null ) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        }
        // A null or empty address list leaves EXTRA_EMAIL unset, so the recipient field starts
        // empty.
        if ( emailAddresses != null && emailAddresses.length > 0 ) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        }
        // Wraps the intent in a chooser, so the user picks the client even if a default is set.
        return Intent.createChooser(emailIntent, chooserLabel);
    }

    /**
     * Creates an Intent for the user to share content in plain text with other users and
     * applications.
     * 
     * @param chooserLabel Label used to prompt the user to select an application to share the URL.
     * @param message The message to share.
     * @return Returns the chooser Intent used to share the message.
     */
    public static Intent createSharePlainTextIntent(@NonNull String chooserLabel, @Nullable String subject, @NonNull String message) {
        return createSharePlainTextIntent(chooserLabel, subject, message, false);
    }

    /**
     * Creates an Intent for the user to share content in HTML text with other users and
     * applications.
     * 
     * @param chooserLabel Label used to prompt the user to select an application to share the URL.
     * @param subject Subject of the shared message.
     * @param message The message to share.
     * @return Returns the chooser Intent used to share the message.
     */
    public static Intent createShareHtmlIntent(@NonNull String chooserLabel,
            @NonNull String subject, @NonNull String message) {
        // The type stays text/plain, and EXTRA_TEXT holds the raw markup. Only apps that read
        // EXTRA_HTML_TEXT get the formatted version.
        return createSharePlainTextIntent(chooserLabel, subject, message, true);
    }

    /**
     * Sends the URL as plain text with no subject.
     */
    public static Intent createShareUrlIntent(@NonNull String chooserLabel, @NonNull String message) {
        return createSharePlainTextIntent(chooserLabel, null, message, false);
    }

    public static Intent createShareUrlIntent(@NonNull String chooserLabel, @NonNull String subject, @NonNull String message) {
        return createSharePlainTextIntent(chooserLabel, subject, message, false);
    }

    /**
     * Creates a message for sharing an event on the application's link.
     * 
     * @param context The current application context.
     * @param eventName The name of the event to be shared.
     * @param channelName The name of the channel that the event is being shared from.
     * @param applicationLink The URI string linking to the application.
     * @return Returns the Intent used to share the URL.
     */
    public static Intent createShareEventIntent(Context context, @NonNull String eventName,
            @NonNull String channelName, @NonNull String applicationLink) {
        Resources res = context.getResources();
        String chooserLabel = res.getString(R.string.phrase_choose_share_client);
        // Puts the link on its own line after the formatted message.
        String message = res.getString(R.string.share_message_event, eventName, channelName) + "\n" + applicationLink;
        return IntentUtil.createSharePlainTextIntent(chooserLabel, null, message, false);
    }

    /**
     * Creates a message for sharing a channel on the application's link.
     * 
     * @param context The current application context.
     * @param channelName The name of the channel to be shared.
     * @param applicationLink The URI string linking to the application.
     * @return Returns the Intent used to share the URL.
     */
    public static Intent createShareChannelIntent(Context context, @NonNull String channelName,
            @NonNull String applicationLink) {
        Resources res = context.getResources();
        String chooserLabel = res.getString(R.string.phrase_choose_share_client);
        String message = res.getString(R.string.share_message_channel, channelName) + "\n" + applicationLink;
        return IntentUtil.createSharePlainTextIntent(chooserLabel, null, message, false);
    }
    
    /**
     * Creates a message for sharing a clip on the application's link.
     * 
     * @param context The current application context.
     * @param clipName The name of the clip to be shared.
     * @param userName The name of the clip's author. 
     * @param applicationLink The URI string linking to the application.
     * @return Returns the Intent used to share the URL.
     */
    public static Intent createShareClipIntent(Context context, @NonNull String clipName, @NonNull String userName,
            @NonNull String applicationLink) {
        Resources res = context.getResources();
        String chooserLabel = res.getString(R.string.phrase_choose_share_client);
        String message = res.getString(R.string.share_message_clip, clipName, userName) + "\n"
                + applicationLink;
        return IntentUtil.createSharePlainTextIntent(chooserLabel, null, message, false);
    }

    /**
     * Creates an Intent for sharing a simple text.
     * 
     * @param context The current application context.
     * @param text The text to share.
     * @return Returns the Intent used to share the text.
     */
    public static Intent createShareSimpleTextIntent(Context context, @NonNull String text) {
        Resources res = context.getResources();
        String chooserLabel = res.getString(R.string.phrase_choose_share_client);
        String message = text;
        return IntentUtil.createSharePlainTextIntent(chooserLabel, null, message, false);
    }

    /**
     * Creates an Intent for the user to share content with other users and applications.
     * 
     * @param chooserLabel Label used to prompt the user to select an application to share the URL.
     * @param subject Subject of the shared message.
     * @param message The message to share.
     * @param isHtml {@code true} to set the {@code EXTRA_HTML_TEXT} value from the
     *        {@code message} parameter or {@code false} to not set it.
     * @return Returns the chooser Intent used to share the message.
     */
    private static Intent createSharePlainTextIntent(@NonNull String chooserLabel, @Nullable String subject,
            @NonNull String message, boolean isHtml) {
        // Every public share method funnels through here. The message is always set as EXTRA_TEXT,
        // and a null subject is omitted.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if ( subject != null ) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if ( isHtml ) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, message);
        }
        return Intent.createChooser(intent, chooserLabel);
    }
}
