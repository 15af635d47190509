/*
 * Declares the Retrofit endpoints for login, payments, calendar, messages and photos. Each method
 * returns a coroutine Deferred that completes with a Response, so HTTP error codes arrive as data
 * for the caller to check rather than as exceptions. Paths have no leading slash, so they resolve
 * under the path of whichever base URL the Retrofit instance was built with.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.EventResponse;
import com.soldara.ifapmobile.models.FiltersResponse;
import com.soldara.ifapmobile.models.GenericRequestWithDates;
import com.soldara.ifapmobile.models.ImageRequest;
import com.soldara.ifapmobile.models.ImageResponse;
import com.soldara.ifapmobile.models.InfoPhotoResponse;
import com.soldara.ifapmobile.models.Login;
import com.soldara.ifapmobile.models.LoginRequest;
import com.soldara.ifapmobile.models.Message;
import com.soldara.ifapmobile.models.PaymentResponse;
import com.soldara.ifapmobile.models.PhotoInfoRequest;
import com.soldara.ifapmobile.models.ResponseGeometry;
import com.soldara.ifapmobile.models.ResponseInvestment;
import com.soldara.ifapmobile.models.ResponseParcel;
import com.soldara.ifapmobile.models.UploadPhotoResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.util.HashMap;
import java.util.List;

import kotlinx.coroutines.Deferred;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface NetworkService {
    // Login
    @POST("idigital.mobileLogin/rest/user/login")
    Deferred<Response<Login>> loginUser(@Body LoginRequest login);

    // Payments
    @POST("idigital.mobileServices/rest/pagamentos/get/all")
    Deferred<Response<List<PaymentResponse>>> getAllPayments(@Body GenericRequestWithDates startDateEndDate);

    /**
     * The String response type is read as plain text by the scalars converter, not parsed as JSON.
     */
    @POST("idigital.mobileServices/rest/pagamentos/get/pdf")
    Deferred<Response<String>> getPaymentsPdf(@Body GenericRequestWithDates body);

    // Calendar
    @POST("idigital.mobileServices/rest/calendario/getlist/all")
    Deferred<Response<List<EventResponse>>> getAllCalendarEvents(@Body HashMap<String, Object> body);

    @POST("idigital.mobileServices/rest/calendario/getfiltros")
    Deferred<Response<FiltersResponse>> getCalendarFilters();

    /**
     * A RequestBody parameter is sent exactly as built, with no converter, so the caller chooses
     * its bytes and media type.
     */
    @POST("idigital.mobileServices/rest/calendario/get")
    Deferred<Response<EventResponse>> getCalendarEvent(@Body RequestBody body);

    // Messages
    @POST("idigital.mobileServices/rest/mensagens/getlist/all")
    Deferred<Response<List<Message>>> getAllMessages();

    /**
     * Takes a caller-built RequestBody, like the calendar lookup, instead of a model object.
     */
    @POST("idigital.mobileServices/rest/mensagens/get")
    Deferred<Response<Message>> getMessageById(@Body RequestBody body);

    /**
     * An Object response type lets Gson parse whatever JSON comes back into generic maps, lists or
     * primitives.
     */
    @POST("idigital.mobileServices/rest/mensagens/setlida")
    Deferred<Response<Object>> setMessageAsReadById(@Body RequestBody body);

    // Photos
    // Get image
    @POST("idigital.mobileServices/rest/rsc/image")
    Deferred<Response<ImageResponse>> getImage(@Body ImageRequest imageRequest);

    /**
     * Takes the same request and response types as getImage and differs only in its path.
     */
    @POST("idigital.mobileServices/rest/rsc/backimage")
    Deferred<Response<ImageResponse>> getbackImage(@Body ImageRequest imageRequest);

    // Upload photo
    @Multipart
    @POST("photos/upload/")
    Deferred<Response<UploadPhotoResponse>> uploadPhoto(@Part MultipartBody.Part file);

    /**
     * This path and the other "photos/" paths are relative to the base URL, like every other
     * endpoint.
     */
    @POST("photos/getRelatedParcels/")
    Deferred<Response<ResponseParcel>> getRelatedParcelsList(@Body RequestBody parcels);

    /**
     * The caller supplies the raw body, as with the related-parcels request.
     */
    @POST("photos/getRelatedInvestments/")
    Deferred<Response<ResponseInvestment>> getRelatedInvestments(@Body RequestBody investments);

    @Multipart
    @POST("photos/uploadWithContext/")
    Deferred<Response<UploadPhotoResponse>> uploadPhotoWithContextAsync(
            @Part MultipartBody.Part file,
            @Part MultipartBody.Part refType,
            @Part MultipartBody.Part parcels,
            @Part MultipartBody.Part investments);

    /**
     * The id goes into the query string; for example, 42 yields "photos/delete/?photoid=42" under
     * the base path.
     */
    @DELETE("idigital.mobileServices/rest/photos/delete/")
    Deferred<Response<Object>> deletePhoto(@Query("photoid") int imageId);

    /**
     * The geometry data is sent as a caller-built RequestBody.
     */
    @POST("photos/uploadGeometry/")
    Deferred<Response<ResponseGeometry>> uploadGeometry(@Body RequestBody panel);

    /**
     * PhotoInfoRequest is serialized by the first converter that accepts it.
     */
    @POST("photos/getPhotoInfo/")
    Deferred<Response<InfoPhotoResponse>> getPhotoInfo(@Body PhotoInfoRequest imageInfoRequest);
}
