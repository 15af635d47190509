/*
 * Gives the app one entry point for its server requests. Each method builds a small action object
 * holding its arguments and returns the LiveData that LiveDataResponseKt.buildLiveData produces
 * from it. When invoked, each action gets a network service from WebApi or WebApiImage, forms the
 * request and hands it to a CallHandler. Stateless actions for filters and the message list are
 * shared singletons; every other call gets a fresh action carrying its own arguments.
 */
package com.soldara.ifapmobile.networking;

import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.database.Coordinates;
import com.soldara.ifapmobile.models.EventResponse;
import com.soldara.ifapmobile.models.FiltersResponse;
import com.soldara.ifapmobile.models.GenericResponse;
import com.soldara.ifapmobile.models.ImageResponse;
import com.soldara.ifapmobile.models.InfoPhotoResponse;
import com.soldara.ifapmobile.models.Login;
import com.soldara.ifapmobile.models.Message;
import com.soldara.ifapmobile.models.PaymentResponse;
import com.soldara.ifapmobile.models.ResponseGeometry;
import com.soldara.ifapmobile.models.ResponseInvestment;
import com.soldara.ifapmobile.models.ResponseParcel;
import com.soldara.ifapmobile.models.UploadPhotoResponse;
import com.soldara.ifapmobile.util.LiveDataResponseKt;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public final class IFAPApi {
    /**
     * Sole instance, since the constructor is private; the object holds no fields.
     */
    public static final IFAPApi INSTANCE = new IFAPApi();

    private IFAPApi() {}

    public final LiveData<GenericResponse<Response<Login>>> login(String username, String password) {
        return LiveDataResponseKt.buildLiveData(new LoginAction(username, password));
    }

    public final LiveData<GenericResponse<Response<FiltersResponse>>> getFilters() {
        return LiveDataResponseKt.buildLiveData(GetFiltersAction.INSTANCE);
    }

    public final LiveData<GenericResponse<Response<List<PaymentResponse>>>> getAllPayments(String ini, String fim) {
        return LiveDataResponseKt.buildLiveData(new GetAllPaymentsAction(ini, fim));
    }

    /**
     * Same start and end body as getAllPayments, but it calls the PDF endpoint and the reply body
     * is a String.
     */
    public final LiveData<GenericResponse<Response<String>>> getPaymentPdf(String ini, String fim) {
        return LiveDataResponseKt.buildLiveData(new GetPaymentPdfAction(ini, fim));
    }

    /**
     * The map is passed on by reference, not copied.
     */
    public final LiveData<GenericResponse<Response<List<EventResponse>>>> getAllEvents(HashMap<String, Object> values) {
        return LiveDataResponseKt.buildLiveData(new GetAllEventsAction(values));
    }

    public final LiveData<GenericResponse<Response<EventResponse>>> getCalendarEvent(String eventID) {
        return LiveDataResponseKt.buildLiveData(new GetCalendarEventAction(eventID));
    }

    /**
     * Arguments are swapped to match GetImageAction, which takes the timestamp first.
     */
    public final LiveData<GenericResponse<Response<ImageResponse>>> getImage(int photoId, String timestamp) {
        return LiveDataResponseKt.buildLiveData(new GetImageAction(timestamp, photoId));
    }

    public final LiveData<GenericResponse<Response<Object>>> deleteImage(int photoId) {
        return LiveDataResponseKt.buildLiveData(new DeleteImageAction(photoId));
    }

    /**
     * Returns a list of images for the timestamp, unlike getImage's single result.
     */
    public final LiveData<GenericResponse<Response<List<ImageResponse>>>> getBackImage(String timestamp) {
        return LiveDataResponseKt.buildLiveData(new GetBackImageAction(timestamp));
    }

    public final LiveData<GenericResponse<Response<InfoPhotoResponse>>> getImageInfo(int photoId) {
        return LiveDataResponseKt.buildLiveData(new GetImageInfoAction(photoId));
    }

    public final LiveData<GenericResponse<Response<UploadPhotoResponse>>> uploadImage(File file) {
        return LiveDataResponseKt.buildLiveData(new UploadImageAction(file));
    }

    /**
     * The action's constructor takes file, then scopeNum, relationItemNum and imageNotes, an order
     * different from this signature, so keep the mapping when editing either side.
     */
    public final LiveData<GenericResponse<Response<UploadPhotoResponse>>> uploadImageWithContext(
            File file,
            String imageNotes,
            String relationItemNum,
            int scopeNum
    ) {
        return LiveDataResponseKt.buildLiveData(
                new UploadImageWithContextAction(file, scopeNum, relationItemNum, imageNotes)
        );
    }

    public final LiveData<GenericResponse<Response<List<Message>>>> getMessages() {
        return LiveDataResponseKt.buildLiveData(GetMessagesAction.INSTANCE);
    }

    public final LiveData<GenericResponse<Response<Message>>> getMessage(int messageId) {
        return LiveDataResponseKt.buildLiveData(new GetMessageAction(messageId));
    }

    /**
     * The reply body is an untyped Object, as with deleteImage.
     */
    public final LiveData<GenericResponse<Response<Object>>> setMessageAsRead(int messageId) {
        return LiveDataResponseKt.buildLiveData(new SetMessageAsReadAction(messageId));
    }

    /**
     * getUserParcels and getInvestmentPolygons send the same position and user-name body; they
     * differ only in endpoint and reply type.
     */
    public final LiveData<GenericResponse<Response<ResponseParcel>>> getUserParcels(double lat, double lon) {
        return LiveDataResponseKt.buildLiveData(new GetUserParcelsAction(lat, lon));
    }

    public final LiveData<GenericResponse<Response<ResponseInvestment>>> getInvestmentPolygons(double lat, double lon) {
        return LiveDataResponseKt.buildLiveData(new GetInvestmentPolygonsAction(lat, lon));
    }

    /**
     * UploadGeometryAction takes markerList, type, name and comment in that order; type picks the
     * coordinate nesting, with Point, LineString and Polygon handled.
     */
    public final LiveData<GenericResponse<Response<ResponseGeometry>>> uploadGeometry(
            String name,
            String comment,
            String type,
            List<Coordinates> markerList
    ) {
        return LiveDataResponseKt.buildLiveData(new UploadGeometryAction(markerList, type, name, comment));
    }
}
