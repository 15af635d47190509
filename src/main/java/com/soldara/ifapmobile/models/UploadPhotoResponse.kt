/*
 * Holds a photo upload reply, where the nullable strings default to empty and photoid defaults to
 * 0.
 */
package com.soldara.ifapmobile.models

import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

data class UploadPhotoResponse(
    val code: String? = "",
    val photoid: Int = 0,
    val message: String? = "",
    val photoStatus: String? = ""
) : BaseApiResponse<UploadPhotoResponse>(), DataRetriever<UploadPhotoResponse> {

    /**
     * Copies the four fields into a new instance, nulls included.
     */
    override fun retrieveData(): UploadPhotoResponse =
        UploadPhotoResponse(code, photoid, message, photoStatus)
}
