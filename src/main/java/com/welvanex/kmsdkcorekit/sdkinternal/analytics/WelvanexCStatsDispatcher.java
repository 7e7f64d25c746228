package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A welvanex stats dispatcher
 */
class WelvanexCStatsDispatcher
        implements CStatsDispatcher, onCstatsDispatchComplete{

    /** The tag used for logging. */
    private static final String TAG = "WelvanexCStatsDispatcher";
    /**
     * The context is used only to look up the connectivity service before each send.
     */
    private Context mContext;
    private OnDispatchedListener mListener;

    /**
     * Initializes the dispatcher instance with the given application context.
     *
     * @param context a reference to the application context.
     */
    public WelvanexCStatsDispatcher(Context context) {
        mContext = context;
    }

    @Override
    public void setOnDispatchedListener(OnDispatchedListener listener) {
        mListener = listener;
    }

    @Override
    public OnDispatchedListener getOnDispatchedListener() {
        return mListener;
    }

    @Override
    public void dispatch(@NonNull String server, JsonObject sample) {

        // convert sample to string for the post request
        dispatch(server, sample.toString());
    }

    @Override
    public void dispatch(@NonNull String server, JsonArray samples) {

        // convert samples to string for the post request
        dispatch(server, samples.toString());
    }

    /**
     * Callback invoked by the
     * {@link WelvanexCStatsDispatcher WelvanexCStatsDispatcher.DispatchCstats} task.
     * @param error Any exception that occurred during the http post
     * @param ResponseCode HTTP response code
     */
    @Override
    public void onCompleted(Exception error, int ResponseCode) {

        // Without a listener, results are dropped and errors are not logged here either.
        if (mListener != null) {
            if (error != null) {
                WelvanexLog.e(TAG, "Failed to dispatch client statistics", error);
                mListener.onDispatched(false);
            } else {
                // Only exactly 200 counts as success; other 2xx codes such as 204 are reported as
                // failures.
                switch (ResponseCode) {
                    case 200:
                        mListener.onDispatched(true);
                        break;
                    default :
                        WelvanexLog.e(TAG, String.format("Error dispatching samples: %d ", ResponseCode));
                        mListener.onDispatched(false);
                        break;
                }
            }
        }
    }

    /**
     * With no connected active network the payload is dropped with no callback and no retry.
     */
    private void dispatch(@NonNull String server, String samples) {

        // start the http post
        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // AsyncTask.execute must be called on the main thread. The tracker's auto-dispatch
            // runs on the main looper. Each sample gets its own task and request.
            new DispatchCstats(this).execute(server, samples);
        }
    }

    private class DispatchCstats extends AsyncTask<String, Void, Integer> {

       private onCstatsDispatchComplete mListener;
       private Exception mError;

        public DispatchCstats(onCstatsDispatchComplete listener) {
            this.mListener = listener;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            // Stays 0 when the request fails before the server answers.
            int response = 0;
            Exception error = null;

            // verify the server and the JSON-formatted payload were passed in.
            if (strings.length != 2) {

                error = new Exception("missing required input");
            } else {

                String server = strings[0];

                // obtain the json-formatted string to dispatch.
                String cstats = strings[1];

                // do the actual dispatching.
                HttpURLConnection urlConnection = null;
                try {

                    // send the stats to the server
                    URL url = new URL(server);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // the fixed length is the encoded byte count, not the character count.
                    urlConnection.setFixedLengthStreamingMode(cstats.getBytes("UTF-8").length);
                    // The writer must use the same charset as the byte count above, or the body
                    // length will not match the fixed length.
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                    wr.write(cstats);
                    wr.close();
                    // Closing the writer first completes the body. getResponseCode then blocks
                    // until the server replies.
                    response = urlConnection.getResponseCode();
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    error = e;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = e;
                }
                finally {
                    // The connection is released on success and on failure.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            mError = error;
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            WelvanexLog.d(TAG, "response = " + response);
            // Runs on the main thread with any error from the background request, or the
            // response code alone when there was none.
            mListener.onCompleted(mError, response);
        }

    }
}
