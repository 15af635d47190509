package com.soldara.ifapmobile.models

import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

/**
 * Carries the photo status returned by the API, defaulting to an empty string.
 */
data class InfoPhotoResponse(
    var photoStatus: String? = ""
): BaseApiResponse<InfoPhotoResponse>(), DataRetriever<InfoPhotoResponse> {
    override fun retrieveData() = InfoPhotoResponse(photoStatus)
}
