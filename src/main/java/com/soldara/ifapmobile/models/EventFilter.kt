/*
 * Holds one filter option, its code and description, mapped by Gson from the JSON keys given.
 */
package com.soldara.ifapmobile.models

import com.google.gson.annotations.SerializedName

data class EventFilter(
    @SerializedName("codigo")
    val code: String = "",

    @SerializedName("descricao")
    val description: String = "",
)
