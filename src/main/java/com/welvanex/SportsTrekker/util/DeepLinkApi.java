/*
 * Turns incoming deep links into a (type, content) pair and builds shareable short links through
 * Branch. handleLink reports a null link as empty and hands any other link to a Branch session.
 * BranchIoDelegate reads that session's referring parameters and splits the deep-link path into
 * type and content for the DeepLinkListener. IonDelegate handles an HTTP fetch made without
 * following redirects. It feeds a redirect's Location back into handleLink and reports any other
 * response as empty.
 */
package com.welvanex.SportsTrekker.util;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class DeepLinkApi {

    private static final String TAG = "DeepLinkApi";

    /**
     * Positions in the "/"-split deep-link path. A path with a leading slash puts an empty string
     * at index 0, so type and content are its first and second segments.
     */
    private static final int TOKEN_TYPE = 1;
    private static final int TOKEN_CONTENT = 2;

    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    private final Activity mActivity;

    public static DeepLinkApi with(Activity activity) {
        return new DeepLinkApi(activity);
    }

    public interface DeepLinkListener {
        void onLinkEmpty();

        void onLinkProcessed(String type, String content);

        void onLinkError(String message);
    }

    private DeepLinkApi(Activity activity) {
        mActivity = activity;
    }

    public void handleLink(@Nullable Uri link,
                           @NonNull DeepLinkListener listener) {
        if (link == null) {
            AppLog.i(TAG, "(onInitFinished) Link is null");
            listener.onLinkEmpty();
        } else {
            handleDeepLink(link, listener);
        }
    }

    private void handleDeepLink(@NonNull Uri link, @NonNull DeepLinkListener listener) {
        // Call BranchIO with context and callback
        Branch branch = Branch.getInstance();
        // A false return from initSession is reported to the listener as an invalid uri.
        if (!branch.initSession(new BranchIoDelegate(listener), link,
                mActivity)) {
            listener.onLinkError("Invalid uri received.");
        }
    }

    private void handleUrlLink(@NonNull Uri link,
                               @NonNull DeepLinkListener listener) {
        // Redirects are not followed, so the status code and Location header reach IonDelegate,
        // which resolves the target itself. The system http.agent property is sent as the user
        // agent.
        Ion.with(mActivity)
                .load(link.toString())
                .followRedirect(false)
                .userAgent(System.getProperty("http.agent"))
                .asString()
                .withResponse()
                .setCallback(new IonDelegate(listener));
    }

    /**
     * Only the http and https schemes count as URL links; a null scheme, as on a relative uri,
     * gives false.
     */
    private boolean isUrlLink(@NonNull Uri link) {
        String scheme = link.getScheme();
        return SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme);
    }

    /**
     * Builds a Branch short link with feature "sharing" and channel "appshare". The in-app path is
     * stored under $deeplink_path, the same key BranchIoDelegate reads when a link is opened.
     */
    private void createTempLink(String identity, String path, String title, String desc, String imageUrl, final OnLinkCreatedListener listener) {
        LinkProperties linkProperties = new LinkProperties()
                .setFeature("sharing")
                .setChannel("appshare");

        BranchUniversalObject obj = new BranchUniversalObject()
                .setCanonicalIdentifier(identity)
                .setTitle(title)
                .setContentDescription(desc)
                .setContentImageUrl(imageUrl)
                .addContentMetadata("$deeplink_path", path);

        obj.generateShortUrl(mActivity, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                listener.onLinkCreated(url);
            }
        });
    }

    private static class BranchIoDelegate implements Branch.BranchReferralInitListener {

        private final DeepLinkListener mListener;

        public BranchIoDelegate(@NonNull DeepLinkListener listener) {
            mListener = listener;
        }

        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error != null) {
                AppLog.e(TAG, "(onInitFinished) " + error.getMessage());
                mListener.onLinkError(error.getMessage());
            } else {

                // The "+clicked_branch_link" flag tells whether the session came from a Branch
                // link. optBoolean reads a missing flag as false, which is reported as empty.
                boolean hasDeepLink = referringParams.optBoolean("+clicked_branch_link");
                if (!hasDeepLink) {
                    AppLog.w(TAG,"(onInitFinished) Link was empty!");
                    mListener.onLinkEmpty();
                } else {
                    String deepLink = referringParams.optString("$deeplink_path");
                    String[] tokens = deepLink.split("/");
                    // "/event/123" splits into ["", "event", "123"], giving type "event" and
                    // content "123". "event/123" splits into only two tokens and fails this check.
                    // A missing path comes back from optString as "" and yields a single token.
                    if (tokens.length >= TOKEN_CONTENT + 1) {
                        String type = tokens[TOKEN_TYPE];
                        String content = tokens[TOKEN_CONTENT];
                        mListener.onLinkProcessed(type, content);
                    } else {
                        mListener.onLinkError("Invalid content.");
                    }
                }
            }
        }
    }

    /**
     * A non-static inner class, because a redirect calls handleLink on the enclosing DeepLinkApi.
     */
    private class IonDelegate implements FutureCallback<Response<String>> {

        private final DeepLinkListener mListener;

        public IonDelegate(@NonNull DeepLinkListener listener) {
            mListener = listener;
        }

        @Override
        public void onCompleted(Exception error, Response<String> result) {
            if (error != null) {
                AppLog.e(TAG, error.getLocalizedMessage());
                mListener.onLinkError(error.getLocalizedMessage());
            } else {
                final HeadersResponse headers = result.getHeaders();
                // 301, 302 and 307 count as redirects. Any other status, including 200, is
                // reported as empty.
                if (!isRedirecting(headers.code())) {
                    mListener.onLinkEmpty();
                } else {
                    String location = headers.getHeaders().get("location");
                    Uri target = Uri.parse(location);
                    // The redirect target goes back through handleLink, so it is handed to Branch
                    // rather than fetched again.
                    handleLink(target, mListener);
                }
            }
        }

        private boolean isRedirecting(int code) {
            return  code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == 307;
        }
    }

    public interface OnLinkCreatedListener {
        void onLinkCreated(String link);
    }

}
