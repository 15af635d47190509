/*
 * Builds the photo-deletion request for one photo id on WebApiImage's service and hands it to the
 * CallHandler it is given; IFAPApi.deleteImage wraps it with buildLiveData.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Response;

final class DeleteImageAction implements Function1<CallHandler<Object, Response<Object>>, Unit> {
    final int photoId;

    DeleteImageAction(int photoId) {
        this.photoId = photoId;
    }

    @Override
    public Unit invoke(CallHandler<Object, Response<Object>> handler) {
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().deletePhoto(photoId));
        return Unit.INSTANCE;
    }
}
