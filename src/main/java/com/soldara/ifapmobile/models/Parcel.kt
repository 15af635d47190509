/*
 * Serializable parcel record with its area, geometry text and nested SubParcel list.
 */
package com.soldara.ifapmobile.models

import java.io.Serializable

data class Parcel(
    val number: String,
    val name: String,
    val area: Float,
    val type: String,
    val geometry: String,
    val childs: List<SubParcel>
) : Serializable
