/*
 * Sends start and end strings in a GenericRequestWithDates to WebApi's payments-PDF request and
 * hands it to the CallHandler; the reply body is typed as String.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.GenericRequestWithDates;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Response;

final class GetPaymentPdfAction
        implements Function1<CallHandler<String, Response<String>>, Unit> {
    final String ini;
    final String fim;

    GetPaymentPdfAction(String ini, String fim) {
        this.ini = ini;
        this.fim = fim;
    }

    @Override
    public Unit invoke(CallHandler<String, Response<String>> handler) {
        // Same body as GetAllPaymentsAction; only the endpoint and the reply type differ.
        handler.setClient(WebApi.INSTANCE.createNetworkService().getPaymentsPdf(new GenericRequestWithDates(ini, fim)));
        return Unit.INSTANCE;
    }
}
