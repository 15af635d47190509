package com.soldara.ifapmobile.models

import com.google.gson.annotations.SerializedName
import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

/**
 * Carries the filter lists returned by the API. Any of the lists or the campaign can be null when
 * its key is missing.
 */
data class FiltersResponse(
    @SerializedName("ajuda")
    val help: List<EventFilter>?,

    @SerializedName("tipoEvento")
    val eventType: List<EventFilter>?,

    @SerializedName("regiao")
    val region: List<EventFilter>?,

    @SerializedName("campanha")
    val campaign: String?
): BaseApiResponse<FiltersResponse>(), DataRetriever<FiltersResponse> {

    /**
     * Builds a new instance from the same four values, so both objects share the same list
     * references.
     */
    override fun retrieveData() = FiltersResponse(help, eventType, region, campaign)
}
