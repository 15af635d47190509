/*
 * Nested Login entry with the utilizador and token strings bound by SerializedName.
 */
package com.soldara.ifapmobile.models

import com.google.gson.annotations.SerializedName

data class Utilizador(
    @field:SerializedName("utilizador")
    val utilizador: String = "",
    @field:SerializedName("token")
    val token: String = ""
)
