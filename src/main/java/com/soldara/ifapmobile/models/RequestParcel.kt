/*
 * Serializable query pairing a latitude/longitude point with a userName.
 */
package com.soldara.ifapmobile.models

import java.io.Serializable

data class RequestParcel(
    val lat: Double,
    val lon: Double,
    val userName: String
) : Serializable
