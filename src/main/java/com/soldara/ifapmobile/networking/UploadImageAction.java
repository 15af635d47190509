/*
 * Uploads one file to WebApiImage's uploadPhoto as a multipart form part named "file" that carries
 * the file's own name, and hands the request to the CallHandler.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.UploadPhotoResponse;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;

import retrofit2.Response;

final class UploadImageAction implements
        Function1<CallHandler<UploadPhotoResponse, Response<UploadPhotoResponse>>, Unit> {
    final File file;

    UploadImageAction(File file) {
        this.file = file;
    }

    @Override
    public Unit invoke(CallHandler<UploadPhotoResponse, Response<UploadPhotoResponse>> handler) {
        MediaType mediaType = MediaType.Companion.parse("multipart/form-data");
        // OkHttp reads the file contents only when the body is written, not here, so the file must
        // still exist at that point.
        RequestBody requestBody = RequestBody.Companion.create(mediaType, file);
        MultipartBody.Part fileToUpload = MultipartBody.Part.Companion.createFormData("file", file.getName(), requestBody);

        handler.setClient(WebApiImage.INSTANCE.createNetworkService().uploadPhoto(fileToUpload));
        return Unit.INSTANCE;
    }
}
