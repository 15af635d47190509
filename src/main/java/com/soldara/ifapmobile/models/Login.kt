/*
 * Holds a login reply whose JSON keys Gson binds through SerializedName, including the nested
 * Utilizador object.
 */
package com.soldara.ifapmobile.models

import com.google.gson.annotations.SerializedName
import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

data class Login(
    @field:SerializedName("mensagem")
    val mensagem: String = "",
    @field:SerializedName("utilizador")
    val utilizador: Utilizador,
    @field:SerializedName("nome")
    val nome: String = "",
    @field:SerializedName("tipoUtente")
    val tipoUtente: String = ""
) : BaseApiResponse<Login>(), DataRetriever<Login> {
    /**
     * Builds a new Login from the four constructor properties, so the same Utilizador object is
     * shared, not copied.
     */
    override fun retrieveData(): Login {
        return Login(mensagem, utilizador, nome, tipoUtente)
    }
}
