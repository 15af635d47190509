package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.models.RequestParcel;
import com.soldara.ifapmobile.models.ResponseParcel;
import com.soldara.ifapmobile.util.CallHandler;

import d.d.b.e_2;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.h0;

import l.t;

final class GetUserParcelsAction implements
        Function1<CallHandler<ResponseParcel, t<ResponseParcel>>, Unit> {
    final double lat;
    final double lon;

    GetUserParcelsAction(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public Unit invoke(CallHandler<ResponseParcel, t<ResponseParcel>> handler) {
        // This body matches GetInvestmentPolygonsAction: lat and lon as given, plus the value of
        // IFAPApplication.Companion.getTrustKit(). Only the endpoint differs.
        RequestParcel requestParcel = new RequestParcel(lat, lon, IFAPApplication.Companion.getTrustKit());
        String jsonBody = new e_2().s(requestParcel, RequestParcel.class);
        b0 type = b0.c.b("application/json");
        // Sent as an application/json body through WebApiImage.
        h0 requestBody = h0.a_4.b(jsonBody, type);
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().getRelatedParcelsList(requestBody));
        return Unit.INSTANCE;
    }
}
