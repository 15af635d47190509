package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.UploadPhotoResponse;
import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.c0;
import i.h0;

import java.io.File;

import l.t;

final class UploadImageAction implements
        Function1<CallHandler<UploadPhotoResponse, t<UploadPhotoResponse>>, Unit> {
    final File file;

    UploadImageAction(File file) {
        this.file = file;
    }

    @Override
    public Unit invoke(CallHandler<UploadPhotoResponse, t<UploadPhotoResponse>> handler) {
        // The file part is labelled multipart/form-data. Its form field name "file" is what this
        // endpoint receives the image under.
        b0 mediaType = b0.c.b("multipart/form-data");
        h0 requestBody = h0.a_4.c(mediaType, file);
        // Only file.getName() is sent as the part's file name, so the directories in the path are
        // not sent.
        c0.c_2 fileToUpload = c0.c_2.a_4.c("file", file.getName(), requestBody);

        handler.setClient(WebApiImage.INSTANCE.createNetworkService().uploadPhoto(fileToUpload));
        return Unit.INSTANCE;
    }
}
