package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.models.RequestParcel;
import com.soldara.ifapmobile.models.ResponseInvestment;
import com.soldara.ifapmobile.util.CallHandler;

import d.d.b.e_2;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.h0;

import l.t;

final class GetInvestmentPolygonsAction implements
        Function1<CallHandler<ResponseInvestment, t<ResponseInvestment>>, Unit> {
    final double lat;
    final double lon;

    GetInvestmentPolygonsAction(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public Unit invoke(CallHandler<ResponseInvestment, t<ResponseInvestment>> handler) {
        // This body matches GetUserParcelsAction: the position plus the value of
        // IFAPApplication.Companion.getTrustKit(). Only the endpoint differs, so a change to
        // RequestParcel affects both.
        RequestParcel requestParcel = new RequestParcel(lat, lon, IFAPApplication.Companion.getTrustKit());
        String jsonBody = new e_2().s(requestParcel, RequestParcel.class);
        b0 type = b0.c.b("application/json");
        // The text built above is sent as application/json through WebApiImage.
        h0 requestBody = h0.a_4.b(jsonBody, type);
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().getRelatedInvestments(requestBody));
        return Unit.INSTANCE;
    }
}
