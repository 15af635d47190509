/*
 * Fetches one image from WebApi by timestamp and photo id and gives the request to the
 * CallHandler.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.ImageRequest;
import com.soldara.ifapmobile.models.ImageResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Response;

final class GetImageAction implements
        Function1<CallHandler<ImageResponse, Response<ImageResponse>>, Unit> {
    final String timestamp;
    final int photoId;

    /**
     * Takes the timestamp first and then photoId, the reverse of IFAPApi.getImage's parameters.
     */
    GetImageAction(String timestamp, int photoId) {
        this.timestamp = timestamp;
        this.photoId = photoId;
    }

    @Override
    public Unit invoke(CallHandler<ImageResponse, Response<ImageResponse>> handler) {
        // The id goes into ImageRequest's second slot as decimal text after the timestamp, so
        // photoId 17 becomes "17".
        handler.setClient(WebApi.INSTANCE.createNetworkService().getImage(new ImageRequest(timestamp, String.valueOf(photoId))));
        return Unit.INSTANCE;
    }
}
