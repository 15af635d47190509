/*
 * Posts the position and the logged-in user name as JSON to WebApiImage's getRelatedParcelsList
 * and gives the request to the CallHandler, with the reply typed as ResponseParcel. Gson turns the
 * RequestParcel into text, which is then wrapped as an application/json body.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.models.RequestParcel;
import com.soldara.ifapmobile.models.ResponseParcel;
import com.soldara.ifapmobile.util.CallHandler;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

final class GetUserParcelsAction implements
        Function1<CallHandler<ResponseParcel, Response<ResponseParcel>>, Unit> {
    final double lat;
    final double lon;

    GetUserParcelsAction(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public Unit invoke(CallHandler<ResponseParcel, Response<ResponseParcel>> handler) {
        // This body matches GetInvestmentPolygonsAction: lat and lon as given, plus the logged-in user name
        // (IFAPApplication.companion.getUsername()). Only the endpoint differs.
        RequestParcel requestParcel = new RequestParcel(lat, lon, IFAPApplication.companion.getUsername());
        // Gson serializes against RequestParcel.class, and the user name above is read at invoke
        // time, not at construction, so it reflects whoever is logged in then.
        String jsonBody = new Gson().toJson(requestParcel, RequestParcel.class);
        MediaType type = MediaType.Companion.parse("application/json");
        RequestBody requestBody = RequestBody.Companion.create(jsonBody, type);
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().getRelatedParcelsList(requestBody));
        return Unit.INSTANCE;
    }
}
