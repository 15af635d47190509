/*
 * Requests the message list from WebApi with no parameters and gives the request to the
 * CallHandler; being stateless, it is used through one INSTANCE.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.Message;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import retrofit2.Response;

final class GetMessagesAction implements Function1<CallHandler<List<Message>, Response<List<Message>>>, Unit> {
    /**
     * IFAPApi.getMessages passes this same object on each call.
     */
    public static final GetMessagesAction INSTANCE = new GetMessagesAction();

    GetMessagesAction() {}

    @Override
    public Unit invoke(CallHandler<List<Message>, Response<List<Message>>> handler) {
        handler.setClient(WebApi.INSTANCE.createNetworkService().getAllMessages());
        return Unit.INSTANCE;
    }
}
