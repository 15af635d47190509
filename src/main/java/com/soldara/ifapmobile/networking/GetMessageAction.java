/*
 * Requests one message from WebApi by id, sending the id as the request body, and passes that
 * request to the CallHandler.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.Message;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

final class GetMessageAction implements
        Function1<CallHandler<Message, Response<Message>>, Unit> {
    final int messageId;

    GetMessageAction(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public Unit invoke(CallHandler<Message, Response<Message>> handler) {
        MediaType type = MediaType.Companion.parse("application/json");
        // The body is the id's decimal text alone, so messageId 42 sends 42, which is itself a
        // JSON number.
        RequestBody requestBody = RequestBody.Companion.create(type, String.valueOf(messageId));
        handler.setClient(WebApi.INSTANCE.createNetworkService().getMessageById(requestBody));
        return Unit.INSTANCE;
    }
}
