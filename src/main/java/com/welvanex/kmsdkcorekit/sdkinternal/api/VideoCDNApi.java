/*
 * Retrofit interface for per-event files: an archive time range, a game status, a failover event
 * id and a plain-text location. Each response class maps one or two JSON keys through Gson.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface VideoCDNApi {
    class FailoverInfo {
        @Expose
        @SerializedName("id")
        public String failoverEventId;

        public String getFailoverEventId() {
            return failoverEventId;
        }
    }

    class GameInfo {
        @Expose
        @SerializedName("opstatus")
        public String opstatus;
    }

    class RtaInfo {
        @Expose
        @SerializedName("begin")
        public String begin;
        @Expose
        @SerializedName("end")
        public String end;

        // Drops the last six digits of the timestamp.
        public String getBegin() {
            // A 16-character begin becomes its first 10 characters. A value shorter than six
            // characters throws StringIndexOutOfBoundsException, and null throws
            // NullPointerException.
            String beginMsecString = begin.substring(0, begin.length() - 6);
            return beginMsecString;
        }

        public String getEnd() {
            // Applies the same trimming and the same length rules to end.
            String endMsecString = end.substring(0, end.length() - 6);
            return endMsecString;
        }
    }

    @GET("/media/{event}/{stream}/high/archiveinfo.json")
    Call<RtaInfo> getRtaInfo(@Path("event") String eventId, @Path("stream") String streamName);

    @GET("/media/{event}//gameinfo.json")
    Call<GameInfo> getGameInfo(@Path("event") String eventId);

    @GET("/event-failover/{event}.json")
    Call<FailoverInfo> getFailoverInfo(@Path("event") String eventId);

    /***
     * Use to get VSS server information.
     */
    @GET("/loc.txt")
    Call<String> getVSSLocInfo();
}
