/*
 * Retrofit interface that fetches an event by id from either of two paths and unwraps it from the
 * response's "event" object.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface VideoApi {
    class EncapsulatedEvent {
        @Expose
        @SerializedName("event")
        private Event event;

        public Event getEvent() {
            // Each call passes the event's own op status to updateStatus before returning it. A
            // response without "event" leaves the field null, and this line then throws.
            event.updateStatus(event.getOpStatus());
            return event;
        }
    }
    /**
     * Fetches the event with the given id, wrapped in an "event" object.
     */
    @GET("api/events/id/{id}/")
    Call<EncapsulatedEvent> getVideo(@Path("id") String eventId);

    @GET("api/events/{id}.json")
    Call<EncapsulatedEvent> getVideoFromSdkV3(@Path("id") String eventId);
}
