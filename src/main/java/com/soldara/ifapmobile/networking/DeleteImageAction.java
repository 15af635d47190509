package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import l.t;

/**
 * Deletes by numeric id through WebApiImage rather than WebApi, like the other image and geometry
 * actions.
 */
final class DeleteImageAction implements Function1<CallHandler<Object, t<Object>>, Unit> {
    final int photoId;

    DeleteImageAction(int photoId) {
        this.photoId = photoId;
    }

    @Override
    public Unit invoke(CallHandler<Object, t<Object>> handler) {
        handler.setClient(WebApiImage.INSTANCE.createNetworkService().deletePhoto(photoId));
        return Unit.INSTANCE;
    }
}
