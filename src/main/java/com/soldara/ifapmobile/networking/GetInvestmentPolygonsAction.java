/*
 * Posts the current position and the logged-in user name as JSON to WebApiImage's
 * getRelatedInvestments and gives that request to the CallHandler. Gson first turns a
 * RequestParcel into a string, which is then wrapped in an application/json RequestBody before the
 * service call.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.models.RequestParcel;
import com.soldara.ifapmobile.models.ResponseInvestment;
import com.soldara.ifapmobile.util.CallHandler;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

final class GetInvestmentPolygonsAction implements
        Function1<CallHandler<ResponseInvestment, Response<ResponseInvestment>>, Unit> {
    final double lat;
    final double lon;

    GetInvestmentPolygonsAction(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public Unit invoke(CallHandler<ResponseInvestment, Response<ResponseInvestment>> handler) {
        // This body matches GetUserParcelsAction: the position plus the logged-in user name
        // (IFAPApplication.companion.getUsername()). Only the endpoint differs, so a change to
        // RequestParcel affects both.
        RequestParcel requestParcel = new RequestParcel(lat, lon, IFAPApplication.companion.getUsername());
        // The user name above is read when invoke runs, not when the action is built, so a login
        // change between the two shows up in the body.
        String jsonBody = new Gson().toJson(requestParcel, RequestParcel.class);
        MediaType type = MediaType.Companion.parse("application/json");
        // create(String, MediaType) uses the JSON text as the body under the application/json
        // type.
        RequestBody requestBody = RequestBody.Companion.create(jsonBody, type);
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().getRelatedInvestments(requestBody));
        return Unit.INSTANCE;
    }
}
