/*
 * Sends one event id as the raw body of WebApi's getCalendarEvent request and hands that request
 * to the CallHandler.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.EventResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

final class GetCalendarEventAction implements
        Function1<CallHandler<EventResponse, Response<EventResponse>>, Unit> {
    final String eventId;

    GetCalendarEventAction(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public Unit invoke(CallHandler<EventResponse, Response<EventResponse>> handler) {
        MediaType type = MediaType.Companion.parse("application/json");
        // The id string becomes the body text exactly as given, not wrapped in a JSON object,
        // though it is labelled application/json; an id abc sends just abc.
        RequestBody requestBody = RequestBody.Companion.create(type, eventId);
        handler.setClient(WebApi.INSTANCE.createNetworkService().getCalendarEvent(requestBody));
        return Unit.INSTANCE;
    }
}
