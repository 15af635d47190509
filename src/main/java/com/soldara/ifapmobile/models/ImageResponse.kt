package com.soldara.ifapmobile.models

import com.google.gson.annotations.SerializedName
import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

/**
 * Carries an image record returned by the API; the JSON key object maps to objecto.
 */
data class ImageResponse(
    val id: Int? = 0,
    val timestamp: String? = "",

    @SerializedName("object")
    val objecto: String? = "",
): BaseApiResponse<ImageResponse>(), DataRetriever<ImageResponse> {
    /**
     * Returns a new instance holding the same three values.
     */
    override fun retrieveData() = ImageResponse(id, timestamp, objecto)
}
