/*
 * Builds a geometry from map markers and uploads it, with a name and comment, to WebApiImage's
 * uploadGeometry through the CallHandler. invoke checks the markers, writes the coordinates text
 * by hand according to type, and parses the whole object with org.json. It then wraps that text in
 * a RequestGeometry sent as application/json.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.database.Coordinates;
import com.soldara.ifapmobile.models.RequestGeometry;
import com.soldara.ifapmobile.models.ResponseGeometry;
import com.soldara.ifapmobile.util.CallHandler;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadGeometryAction implements
        Function1<CallHandler<ResponseGeometry, Response<ResponseGeometry>>, Unit> {
    final List<Coordinates> markerList;
    final String type;
    final String name;
    final String comment;

    UploadGeometryAction(
            List<Coordinates> markerList,
            String type,
            String name,
            String comment
    ) {
        this.markerList = markerList;
        this.type = type;
        this.name = name;
        this.comment = comment;
    }

    @Override
    public Unit invoke(CallHandler<ResponseGeometry, Response<ResponseGeometry>> handler) {
        // A marker with a null latitude or longitude throws NullPointerException here, before any
        // text is built.
        List<Double> coordinates = new ArrayList<>();
        for (Coordinates point : markerList) {
            coordinates.add(Objects.requireNonNull(point.getLatitude()));
            coordinates.add(Objects.requireNonNull(point.getLongitude()));
        }

        String coordinatesString = "";
        // Only LineString and Polygon get outer brackets; any other type, Point included, gets
        // none.
        if ("LineString".equals(type)) {
            coordinatesString += "[";
        } else if ("Polygon".equals(type)) {
            coordinatesString += "[[";
        }

        for (Coordinates point : markerList) {
            // Longitude comes first, so a marker at lat 40.1, lon -8.2 is written [-8.2, 40.1].
            coordinatesString += "[" + point.getLongitude() + ", " + point.getLatitude() + "]";
            // With two or more markers, or in a LineString or Polygon, every point including the
            // last is followed by a comma. The substring below removes that last comma.
            if (markerList.size() > 1 || !"Point".equals(type)) {
                coordinatesString += ",";
            }
        }

        // Two LineString markers at (lat 40.1, lon -8.2) and (lat 40.2, lon -8.3) give [[-8.2,
        // 40.1],[-8.3, 40.2], before this step; the substring and the added ] close it as [[-8.2,
        // 40.1],[-8.3, 40.2]].
        if ("LineString".equals(type)) {
            coordinatesString =
                    coordinatesString.substring(
                            0,
                            coordinatesString.length() - 1
                    ) + "]";
        } else if ("Polygon".equals(type)) {
            coordinatesString =
                    coordinatesString.substring(
                            0,
                            coordinatesString.length() - 1
                    ) + "]]";
        }

        JSONObject jsonObject;
        try {
            // The parse confirms the assembled text is valid JSON before anything is sent; the
            // type string is placed between quotes as given.
            jsonObject =
                    new JSONObject("{" + "\"type\":\"" + type + "\", \"coordinates\":" + coordinatesString + "}");
        } catch (JSONException e) {
            // Function1.invoke declares no checked exceptions, so JSONException is rethrown
            // unchecked; writing throw lets the compiler see that jsonObject is assigned
            // afterwards.
            throw sneakyThrow(e);
        }
        String geoJson = jsonObject.toString();

        RequestGeometry requestGeometry = new RequestGeometry(name, comment, type, geoJson);
        String jsonBody = new Gson().toJson(requestGeometry, RequestGeometry.class);
        MediaType mediaType = MediaType.Companion.parse("application/json");
        RequestBody requestBody = RequestBody.Companion.create(jsonBody, mediaType);

        handler.setClient(WebApiImage.INSTANCE.createNetworkService().uploadGeometry(requestBody));
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked at run time, so the original exception is thrown as it
        // is, with no ClassCastException.
        throw (T) thrown;
    }
}
