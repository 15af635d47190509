package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.EventResponse;
import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.h0;

import l.t;

final class GetCalendarEventAction implements
        Function1<CallHandler<EventResponse, t<EventResponse>>, Unit> {
    final String eventId;

    GetCalendarEventAction(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public Unit invoke(CallHandler<EventResponse, t<EventResponse>> handler) {
        b0 type = b0.c.b("application/json");
        // The raw event id is the whole request body, labelled application/json. It is not wrapped
        // in a JSON object.
        h0 requestBody = h0.a_4.d(type, eventId);
        handler.setClient(WebApi.INSTANCE.createNetworkService().getCalendarEvent(requestBody));
        return Unit.INSTANCE;
    }
}
