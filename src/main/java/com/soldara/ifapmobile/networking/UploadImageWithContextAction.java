package com.soldara.ifapmobile.networking;

import android.util.Base64;

import com.soldara.ifapmobile.models.UploadPhotoResponse;
import com.soldara.ifapmobile.util.CallHandler;

import h.Unit;
import h.z.c.Function1;

import i.b0;
import i.c0;
import i.h0;

import java.io.File;
import java.nio.charset.StandardCharsets;

import l.t;

/**
 * Uploads the image as a multipart form with three text fields: context, relationItemNumber and
 * observations.
 */
final class UploadImageWithContextAction implements
        Function1<CallHandler<UploadPhotoResponse, t<UploadPhotoResponse>>, Unit> {
    final File file;
    final int scopeNum;
    final String relationItemNum;
    final String imageNotes;

    UploadImageWithContextAction(
            File file,
            int scopeNum,
            String relationItemNum,
            String imageNotes
    ) {
        this.file = file;
        this.scopeNum = scopeNum;
        this.relationItemNum = relationItemNum;
        this.imageNotes = imageNotes;
    }

    @Override
    public Unit invoke(CallHandler<UploadPhotoResponse, t<UploadPhotoResponse>> handler) {
        b0 mediaType = b0.c.b("multipart/form-data");
        h0 requestBody = h0.a_4.c(mediaType, file);

        // Here the file field is named "filename", unlike "file" in UploadImageAction. Each
        // endpoint reads its own field name.
        c0.c_2 fileName = c0.c_2.a_4.c("filename", file.getName(), requestBody);
        // scopeNum is sent as decimal text, so 3 becomes "3".
        c0.c_2 contextBody = c0.c_2.a_4.b("context", String.valueOf(scopeNum));
        c0.c_2 relationItemNumBody =
                c0.c_2.a_4.b("relationItemNumber", relationItemNum);

        // Notes are UTF-8 encoded and then Base64 encoded with the DEFAULT flag, which adds line
        // breaks and a trailing newline, so "ok" becomes "b2s=\n". A null imageNotes throws here.
        String encodedBytes = Base64.encodeToString(imageNotes.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        c0.c_2 obsBody = c0.c_2.a_4.b("observations", encodedBytes);

        // Argument order must match the service method: file, context, relation item number,
        // observations.
        handler.setClient(
                WebApiImage.INSTANCE.createNetworkService().uploadPhotoWithContextAsync(
                        fileName,
                        contextBody,
                        relationItemNumBody,
                        obsBody
                ));
        return Unit.INSTANCE;
    }
}
