/*
 * Turns a Retrofit Deferred<Response<T>> into a suspending call that returns a Result instead of
 * throwing. awaitResult suspends the caller and awaits the Deferred in a GlobalScope coroutine. It
 * then resumes with Ok, Error or Exception depending on the response. registerOnCompletion makes
 * cancelling the caller also cancel the Deferred.
 */
package com.soldara.ifapmobile.networking

import android.util.Log
import com.soldara.ifapmobile.models.Result
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * Links the caller's cancellation to the request: when the suspended caller is cancelled, the
 * Deferred is cancelled too, and any error thrown by cancel is printed rather than propagated.
 */
private fun registerOnCompletion(deferred: Deferred<Response<*>>, continuation: CancellableContinuation<*>) {
    continuation.invokeOnCancellation {
        if (continuation.isCancelled)
            try {
                deferred.cancel()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
    }

}

suspend fun <T : Any> Deferred<Response<T>>.awaitResult(): Result<T> {
    return suspendCancellableCoroutine { continuation ->
        GlobalScope.launch {
            try {
                this@awaitResult.await().run {
                    //success
                    if (this.isSuccessful) {

                        body()?.let {
                            continuation.resume( Result.Ok(it, this.raw()))
                        } ?: kotlin.run {
                            // A successful response without a body counts as Ok only for 200 and
                            // 204, with the body set to an empty string cast unchecked to T; other
                            // 2xx codes without a body become an Exception.
                            if (this.code() == 200 || this.code() == 204) { //204 - code is already valid, but body is null
                                @Suppress("UNCHECKED_CAST")
                                continuation.resume( Result.Ok(
                                    "" as T,
                                    this.raw()
                                ))
                            } else {
                                continuation.resume(
                                    Result.Exception(
                                        NullPointerException(
                                            "Response body is null"
                                        )
                                    )
                                )
                            }
                        }

                    }
                    else {
                        // Non-2xx responses become Error, carrying an HttpException built from the
                        // response plus the raw response.
                        continuation.resume( Result.Error(HttpException(this), this.raw()))
                    }
                }
            } catch (throwable: Throwable) {
                // Any failure while awaiting, such as a network error, is logged when it has a
                // message and returned as Result.Exception rather than thrown.
                throwable.message?.let {
                    Log.e("DeferredAwait", it)
                }
                continuation.resume(Result.Exception(throwable))
            }
        }
        registerOnCompletion(this, continuation)
    }
}
