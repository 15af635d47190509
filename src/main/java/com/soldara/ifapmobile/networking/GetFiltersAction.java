/*
 * Requests the calendar filter set from WebApi and passes the request to the CallHandler; it holds
 * no state, so IFAPApi reuses one INSTANCE.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.FiltersResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Response;

final class GetFiltersAction implements
        Function1<CallHandler<FiltersResponse, Response<FiltersResponse>>, Unit> {
    /**
     * Shared by every getFilters call, since invoke reads no fields.
     */
    public static final GetFiltersAction INSTANCE = new GetFiltersAction();

    GetFiltersAction() {}

    @Override
    public Unit invoke(CallHandler<FiltersResponse, Response<FiltersResponse>> handler) {
        handler.setClient(WebApi.INSTANCE.createNetworkService().getCalendarFilters());
        return Unit.INSTANCE;
    }
}
