/*
 * Wraps a start and end string in a GenericRequestWithDates and gives WebApi's payment-list
 * request to the CallHandler; GetPaymentPdfAction builds the same body for the PDF endpoint.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.GenericRequestWithDates;
import com.soldara.ifapmobile.models.PaymentResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import retrofit2.Response;

final class GetAllPaymentsAction implements
        Function1<CallHandler<List<PaymentResponse>, Response<List<PaymentResponse>>>, Unit> {
    final String ini;
    final String fim;

    GetAllPaymentsAction(String ini, String fim) {
        this.ini = ini;
        this.fim = fim;
    }

    @Override
    public Unit invoke(CallHandler<List<PaymentResponse>, Response<List<PaymentResponse>>> handler) {
        // ini goes first and fim second into GenericRequestWithDates, the same order in which
        // IFAPApi.getAllPayments receives them.
        handler.setClient(WebApi.INSTANCE.createNetworkService().getAllPayments(new GenericRequestWithDates(ini, fim)));
        return Unit.INSTANCE;
    }
}
