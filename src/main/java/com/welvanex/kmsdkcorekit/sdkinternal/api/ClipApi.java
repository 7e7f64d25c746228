/*
 * Retrofit interface for highlight clips. It fetches all clips of an event by event id, creates a
 * clip from a request body, and edits one clip by its numeric id. Each response class is a Gson
 * wrapper whose payload sits under the JSON key "comments": a list for the fetch and a single clip
 * for create and edit.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

import com.google.gson.annotations.SerializedName;
import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.sdkinternal.model.ClipCreateRequest;
import com.welvanex.kmsdkcorekit.sdkinternal.model.ClipEditRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ClipApi {


    class GetClipResponse {
        @SerializedName("comments")
        public List<Clip> clips;
    }


    class CreateClipResponse {
        @SerializedName("comments")
        public Clip clip;
    }


    class EditClipResponse {
        @SerializedName("comments")
        public Clip clip;
    }

    @GET("api/highlights/{eventId}")
    Call<GetClipResponse> getClipRequest(@Path ("eventId") String eventId);

    @POST("api/highlights")
    Call<CreateClipResponse> createClipRequest(@Body ClipCreateRequest clipRequest);

    @PUT("api/highlights/{clipId}")
    Call<EditClipResponse> editClipRequest(@Path ("clipId") int clipId, @Body ClipEditRequest clipRequest);
}
