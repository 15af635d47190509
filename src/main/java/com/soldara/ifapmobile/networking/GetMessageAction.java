package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.Message;
import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.h0;

import l.t;

final class GetMessageAction implements
        Function1<CallHandler<Message, t<Message>>, Unit> {
    final int messageId;

    GetMessageAction(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public Unit invoke(CallHandler<Message, t<Message>> handler) {
        b0 type = b0.c.b("application/json");
        // The body is only the id's decimal text, labelled application/json, so 7 becomes "7".
        h0 requestBody = h0.a_4.d(type, String.valueOf(messageId));
        handler.setClient(WebApi.INSTANCE.createNetworkService().getMessageById(requestBody));
        return Unit.INSTANCE;
    }
}
