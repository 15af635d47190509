package com.soldara.ifapmobile.networking;

import androidx.lifecycle.s;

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

import l.t;

/**
 * Single entry point for the app's network calls. Each method wraps one action in
 * LiveDataResponseKt.buildLiveData, and that action's invoke sets the handler's client.
 */
public final class IFAPApi {
    /**
     * The private constructor makes this the only instance.
     */
    public static final IFAPApi INSTANCE = new IFAPApi();

    private IFAPApi() {}

    public final s<GenericResponse<t<Login>>> login(String username, String password) {
        return LiveDataResponseKt.buildLiveData(new LoginAction(username, password));
    }

    /**
     * GetFiltersAction and GetMessagesAction hold no state, so one shared instance is reused.
     * Every other method builds a fresh action per call.
     */
    public final s<GenericResponse<t<FiltersResponse>>> getFilters() {
        return LiveDataResponseKt.buildLiveData(GetFiltersAction.INSTANCE);
    }

    /**
     * ini and fim pass unchanged into a GenericRequestWithDates, ini first.
     */
    public final s<GenericResponse<t<List<PaymentResponse>>>> getAllPayments(String ini, String fim) {
        return LiveDataResponseKt.buildLiveData(new GetAllPaymentsAction(ini, fim));
    }

    public final s<GenericResponse<t<String>>> getPaymentPdf(String ini, String fim) {
        return LiveDataResponseKt.buildLiveData(new GetPaymentPdfAction(ini, fim));
    }

    public final s<GenericResponse<t<List<EventResponse>>>> getAllEvents(HashMap<String, Object> values) {
        return LiveDataResponseKt.buildLiveData(new GetAllEventsAction(values));
    }

    public final s<GenericResponse<t<EventResponse>>> getCalendarEvent(String eventID) {
        return LiveDataResponseKt.buildLiveData(new GetCalendarEventAction(eventID));
    }

    /**
     * GetImageAction takes timestamp first, so the two arguments are swapped when passed on.
     */
    public final s<GenericResponse<t<ImageResponse>>> getImage(int photoId, String timestamp) {
        return LiveDataResponseKt.buildLiveData(new GetImageAction(timestamp, photoId));
    }

    public final s<GenericResponse<t<Object>>> deleteImage(int photoId) {
        return LiveDataResponseKt.buildLiveData(new DeleteImageAction(photoId));
    }

    public final s<GenericResponse<t<List<ImageResponse>>>> getBackImage(String timestamp) {
        return LiveDataResponseKt.buildLiveData(new GetBackImageAction(timestamp));
    }

    public final s<GenericResponse<t<InfoPhotoResponse>>> getImageInfo(int photoId) {
        return LiveDataResponseKt.buildLiveData(new GetImageInfoAction(photoId));
    }

    public final s<GenericResponse<t<UploadPhotoResponse>>> uploadImage(File file) {
        return LiveDataResponseKt.buildLiveData(new UploadImageAction(file));
    }

    /**
     * The action's constructor order is file, scopeNum, relationItemNum, imageNotes, which differs
     * from this method's order. Keep both in step when adding parameters.
     */
    public final s<GenericResponse<t<UploadPhotoResponse>>> uploadImageWithContext(
            File file,
            String imageNotes,
            String relationItemNum,
            int scopeNum
    ) {
        return LiveDataResponseKt.buildLiveData(
                new UploadImageWithContextAction(file, scopeNum, relationItemNum, imageNotes)
        );
    }

    public final s<GenericResponse<t<List<Message>>>> getMessages() {
        return LiveDataResponseKt.buildLiveData(GetMessagesAction.INSTANCE);
    }

    public final s<GenericResponse<t<Message>>> getMessage(int messageId) {
        return LiveDataResponseKt.buildLiveData(new GetMessageAction(messageId));
    }

    public final s<GenericResponse<t<Object>>> setMessageAsRead(int messageId) {
        return LiveDataResponseKt.buildLiveData(new SetMessageAsReadAction(messageId));
    }

    /**
     * lat and lon travel in the request body, not in the URL.
     */
    public final s<GenericResponse<t<ResponseParcel>>> getUserParcels(double lat, double lon) {
        return LiveDataResponseKt.buildLiveData(new GetUserParcelsAction(lat, lon));
    }

    public final s<GenericResponse<t<ResponseInvestment>>> getInvestmentPolygons(double lat, double lon) {
        return LiveDataResponseKt.buildLiveData(new GetInvestmentPolygonsAction(lat, lon));
    }

    /**
     * Every marker needs a non-null latitude and longitude, or building the request throws.
     */
    public final s<GenericResponse<t<ResponseGeometry>>> uploadGeometry(
            String name,
            String comment,
            String type,
            List<Coordinates> markerList
    ) {
        return LiveDataResponseKt.buildLiveData(new UploadGeometryAction(markerList, type, name, comment));
    }
}
