/*
 * Holds one payment record from JSON, with each Kotlin property bound to a differently named JSON
 * key through SerializedName. Every parameter has a default, so the class can also be constructed
 * with no arguments.
 */
package com.soldara.ifapmobile.models

import com.google.gson.annotations.SerializedName
import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

data class PaymentResponse(
    @field:SerializedName("ajuda")
    val help: String = "",
    @field:SerializedName("ajudaDes")
    val helpDescription: String = "",
    @field:SerializedName("numOrd")
    val orderNumber: Int = 0,
    @field:SerializedName("data")
    val date: String = "",
    @field:SerializedName("valor")
    val value: Double = 0.0,
    @field:SerializedName("campanha")
    val campaign: String = "",
    @field:SerializedName("descricao")
    val description: String = ""
) : BaseApiResponse<PaymentResponse>(), DataRetriever<PaymentResponse> {

    /**
     * Returns a new PaymentResponse with the same seven values in constructor order. Reordering
     * these arguments would silently swap the same-typed strings.
     */
    override fun retrieveData(): PaymentResponse {
        return PaymentResponse(
            help,
            helpDescription,
            orderNumber,
            date,
            value,
            campaign,
            description
        )
    }
}
