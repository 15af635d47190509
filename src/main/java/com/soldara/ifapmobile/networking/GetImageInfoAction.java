/*
 * Looks up a photo's information on WebApiImage by id and passes the request to the CallHandler;
 * IFAPApi.getImageInfo creates one per call.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.InfoPhotoResponse;
import com.soldara.ifapmobile.models.PhotoInfoRequest;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Response;

final class GetImageInfoAction implements
        Function1<CallHandler<InfoPhotoResponse, Response<InfoPhotoResponse>>, Unit> {
    final int photoId;

    GetImageInfoAction(int photoId) {
        this.photoId = photoId;
    }

    @Override
    public Unit invoke(CallHandler<InfoPhotoResponse, Response<InfoPhotoResponse>> handler) {
        // PhotoInfoRequest takes the id as text, so photoId 17 is sent as "17".
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().getPhotoInfo(new PhotoInfoRequest(String.valueOf(photoId))));
        return Unit.INSTANCE;
    }
}
