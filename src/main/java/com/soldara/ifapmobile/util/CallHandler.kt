package com.soldara.ifapmobile.util

import androidx.lifecycle.MutableLiveData
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.getOrThrow
import com.soldara.ifapmobile.networking.awaitResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response

/**
 * Generic class responsible for making network calls and handling possible errors that may occur as well as converting the received response into the requested model.
 * It works along with an [Observer] that will be able to monitor the different states and possible results that may occur when trying to contact the API.
 * [GenericResponse] is the different state that may be returned. DATA class is the one that will be published and it is the data
 * that will be returned. An instance of a DataRetriever will be able to select the exact field that the ViewModel needs from all the data that it is returned from the
 * RESPONSE.
 * To access this object, simply call the makeCall method.
 * */
class CallHandler<RESPONSE : Any, DATA> {

    /**
     * Must be assigned before makeCall runs; an unset lateinit property throws when the coroutine
     * reads it.
     */
    lateinit var client: Deferred<Response<RESPONSE>>

    /**
     * Returns at once with a loading state; success or error is posted later on the main thread.
     */
    fun makeCall(): MutableLiveData<GenericResponse<DATA>> {
        val result = MutableLiveData<GenericResponse<DATA>>()
        // Set synchronously, so makeCall has to be called on the main thread, because LiveData
        // rejects setValue from other threads.
        result.value = GenericResponse.companion.loading(null)
        GlobalScope.launch {
            try {
                val response = client.awaitResult().getOrThrow()
                // Only data responses, non-empty strings and lists are published; anything else becomes null
                val responseData = when (response) {
                    null -> null
                    is DataRetriever<*> -> response
                    is String -> {
                        if (response.isNotEmpty()) {
                            response
                        } else {
                            null
                        }
                    }
                    is List<*> -> response
                    else -> null
                }
                // LiveData.setValue is main-thread only, so the result is posted from Main rather
                // than from the background coroutine.
                withContext(Dispatchers.Main) {
                    @Suppress("UNCHECKED_CAST")
                    val answer = if (responseData is DataRetriever<*>) {
                        (responseData as DataRetriever<DATA>).retrieveData()
                    } else {
                        // Unchecked, because generics are erased: a String or List passes through
                        // as DATA, and a type mismatch surfaces only where the value is read.
                        responseData as DATA?
                    }
                    result.value = GenericResponse.companion.success(answer)
                }
            } catch (e: Exception) {
                withContext((Dispatchers.Main)) {
                    // HttpException keeps the HTTP status; any other exception is reported as
                    // error 12000 with no status.
                    result.value = if (e is HttpException) {
                        // We had non 2xx code
                        GenericResponse.companion.error("${e.message} | code ${e.response()?.code()}", e.response()?.code())
                    } else {
                        GenericResponse.companion.error(12000)
                    }
                }
                // Printed after the error state has been posted.
                e.printStackTrace()
            }
        }
        return result
    }

}
