package com.soldara.ifapmobile.database;

import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Converter class to translate complex data types from/to a supported type
 */
public final class Converters implements Serializable {

    /**
     * Method used to convert from string (in the database) to ArrayList<Coordinates>
     *
     * @param value Database string value
     * @return The array list of coordinates
     */
    public final ArrayList<Coordinates> toCoordinatesList(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList<Coordinates> coordinatesList;
        try {
            // The token subclass keeps the generic element type, which a plain ArrayList class
            // would lose.
            Type listType = new CoordinatesListTypeToken().getType();
            coordinatesList = new Gson().fromJson(value, listType);
            Intrinsics.checkNotNullExpressionValue(coordinatesList, "{\n            Gson().fro\u2026ension function\n        }");
        } catch (Exception e) {
            coordinatesList = new ArrayList<>();
        }
        return coordinatesList;
    }

    /**
     * Method used to convert from ArrayList<Coordinates> to string (save the value in the database)
     *
     * @param value The array list of coordinates
     * @return The string obtained from the value
     */
    public final String fromCoordinatesList(ArrayList<Coordinates> value) {
        Intrinsics.checkNotNullParameter(value, "value");
        String json = new Gson().toJson(value);
        Intrinsics.checkNotNullExpressionValue(json, "Gson().toJson(value)");
        return json;
    }
}
