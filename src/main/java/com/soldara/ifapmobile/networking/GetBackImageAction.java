/*
 * Asks WebApi's getbackImage for images tied to a timestamp and passes that request to the
 * CallHandler; the reply is typed as a list of ImageResponse.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.ImageRequest;
import com.soldara.ifapmobile.models.ImageResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import retrofit2.Response;

final class GetBackImageAction implements
        Function1<CallHandler<ImageResponse, Response<List<ImageResponse>>>, Unit> {
    final String timestamp;

    GetBackImageAction(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Unit invoke(CallHandler<ImageResponse, Response<List<ImageResponse>>> handler) {
        // The second ImageRequest value is null here, whereas GetImageAction fills it with the
        // photo id as text.
        handler.setClient(WebApi.INSTANCE.createNetworkService().getbackImage(new ImageRequest(timestamp, null)));
        return Unit.INSTANCE;
    }
}
