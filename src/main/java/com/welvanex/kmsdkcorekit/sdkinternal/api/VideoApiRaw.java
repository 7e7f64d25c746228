/*
 * Fetches the same two event endpoints as VideoApi but returns the raw, unparsed response body.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface VideoApiRaw {
    @GET("api/events/id/{id}/")
    Call<ResponseBody> getVideo(@Path("id") String eventId);
    @GET("api/events/{id}.json")
    Call<ResponseBody> getVideoFromSdkV3(@Path("id") String eventId);
}
