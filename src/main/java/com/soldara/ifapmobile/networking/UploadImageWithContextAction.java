/*
 * Uploads a file to WebApiImage's uploadPhotoWithContextAsync together with three text form parts:
 * the scope number, a related item number and the notes. The notes are Base64-encoded from their
 * UTF-8 bytes first. The four parts go to the service in a fixed argument order, and the request
 * is handed to the CallHandler.
 */
package com.soldara.ifapmobile.networking;

import android.util.Base64;

import com.soldara.ifapmobile.models.UploadPhotoResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.nio.charset.StandardCharsets;

import retrofit2.Response;

final class UploadImageWithContextAction implements
        Function1<CallHandler<UploadPhotoResponse, Response<UploadPhotoResponse>>, Unit> {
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
    public Unit invoke(CallHandler<UploadPhotoResponse, Response<UploadPhotoResponse>> handler) {
        MediaType mediaType = MediaType.Companion.parse("multipart/form-data");
        RequestBody requestBody = RequestBody.Companion.create(mediaType, file);

        // The file part is named "filename" here, unlike "file" in UploadImageAction.
        MultipartBody.Part fileName = MultipartBody.Part.Companion.createFormData("filename", file.getName(), requestBody);
        // scopeNum is sent as decimal text, so 3 becomes "3".
        MultipartBody.Part contextBody = MultipartBody.Part.Companion.createFormData("context", String.valueOf(scopeNum));
        MultipartBody.Part relationItemNumBody =
                MultipartBody.Part.Companion.createFormData("relationItemNumber", relationItemNum);

        // A null imageNotes throws NullPointerException here. Base64.DEFAULT wraps long output
        // into lines and appends a newline, so notes "ok" encode to b2s= followed by a line break.
        String encodedBytes = Base64.encodeToString(imageNotes.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        MultipartBody.Part obsBody = MultipartBody.Part.Companion.createFormData("observations", encodedBytes);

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
