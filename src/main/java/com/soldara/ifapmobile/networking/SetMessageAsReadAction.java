package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.h0;

import l.t;

final class SetMessageAsReadAction implements
        Function1<CallHandler<Object, t<Object>>, Unit> {
    final int messageId;

    SetMessageAsReadAction(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public Unit invoke(CallHandler<Object, t<Object>> handler) {
        b0 type = b0.c.b("application/json");
        // As in GetMessageAction, the bare decimal id is the whole application/json body, so 7 is
        // sent as "7".
        h0 requestBody = h0.a_4.d(type, String.valueOf(messageId));
        handler.setClient(WebApi.INSTANCE.createNetworkService().setMessageAsReadById(requestBody));
        return Unit.INSTANCE;
    }
}
