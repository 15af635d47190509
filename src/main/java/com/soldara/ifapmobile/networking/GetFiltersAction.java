package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.FiltersResponse;
import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import l.t;

final class GetFiltersAction implements
        Function1<CallHandler<FiltersResponse, t<FiltersResponse>>, Unit> {
    /**
     * Carries no state, so a single shared instance serves every getFilters call.
     */
    public static final GetFiltersAction INSTANCE = new GetFiltersAction();

    GetFiltersAction() {}

    @Override
    public Unit invoke(CallHandler<FiltersResponse, t<FiltersResponse>> handler) {
        handler.setClient(WebApi.INSTANCE.createNetworkService().getCalendarFilters());
        return Unit.INSTANCE;
    }
}
