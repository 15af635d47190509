/*
 * Supplies WebApi's getAllCalendarEvents request to a CallHandler, passing the caller's map of
 * values on unchanged.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.EventResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

final class GetAllEventsAction implements
        Function1<CallHandler<List<EventResponse>, Response<List<EventResponse>>>, Unit> {
    /**
     * Held by reference, not copied, so entries changed after construction but before invoke reach
     * the request.
     */
    final HashMap<String, Object> values;

    GetAllEventsAction(HashMap<String, Object> values) {
        this.values = values;
    }

    @Override
    public Unit invoke(CallHandler<List<EventResponse>, Response<List<EventResponse>>> handler) {
        handler.setClient(WebApi.INSTANCE.createNetworkService().getAllCalendarEvents(values));
        return Unit.INSTANCE;
    }
}
