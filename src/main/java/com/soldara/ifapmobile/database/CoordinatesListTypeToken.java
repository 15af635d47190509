/*
 * Captures the generic type ArrayList<Coordinates> so Gson can rebuild coordinate lists.
 */
package com.soldara.ifapmobile.database;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class CoordinatesListTypeToken extends TypeToken<ArrayList<Coordinates>> {
}
