/*
 * Marks a message read on WebApi by posting its id as a raw application/json body, then hands that
 * request to the CallHandler; the reply body is untyped.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

final class SetMessageAsReadAction implements
        Function1<CallHandler<Object, Response<Object>>, Unit> {
    final int messageId;

    SetMessageAsReadAction(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public Unit invoke(CallHandler<Object, Response<Object>> handler) {
        MediaType type = MediaType.Companion.parse("application/json");
        // The id becomes bare decimal text, so messageId 7 sends 7, the same body form as
        // GetMessageAction.
        RequestBody requestBody = RequestBody.Companion.create(type, String.valueOf(messageId));
        handler.setClient(WebApi.INSTANCE.createNetworkService().setMessageAsReadById(requestBody));
        return Unit.INSTANCE;
    }
}
