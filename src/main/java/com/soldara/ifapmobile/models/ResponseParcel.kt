/*
 * Wraps the list of Parcel items returned by the API.
 */
package com.soldara.ifapmobile.models

import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

data class ResponseParcel(
    var items: List<Parcel>
) : BaseApiResponse<ResponseParcel>(), Cloneable, DataRetriever<ResponseParcel> {
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Builds a new wrapper around the same items list, so the list elements are not copied.
     */
    override fun retrieveData(): ResponseParcel {
        return ResponseParcel(items)
    }
}
