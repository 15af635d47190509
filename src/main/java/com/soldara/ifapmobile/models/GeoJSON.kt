/*
 * Holds a geometry type and its coordinate list, made Serializable so it can be passed between
 * components.
 */
package com.soldara.ifapmobile.models

import java.io.Serializable

data class GeoJSON(var type: String, var coordinates: List<Double>) : Serializable
