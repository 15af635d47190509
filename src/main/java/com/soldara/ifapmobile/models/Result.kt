package com.soldara.ifapmobile.models

import retrofit2.HttpException

/**
 * The outcome of one awaited network call: a body, an HTTP error, or a failure before any answer.
 */
sealed class Result<out T> {
    class Ok<out T>(val value: T, private val raw: okhttp3.Response) : Result<T>(), ResponseResult {
        override fun getResponse(): okhttp3.Response = raw
    }

    class Error(private val error: HttpException, private val raw: okhttp3.Response) :
        Result<Nothing>(), ErrorResult, ResponseResult {
        override fun getException(): HttpException = error
        override fun getResponse(): okhttp3.Response = raw
    }

    class Exception(private val error: Throwable) : Result<Nothing>(), ErrorResult {
        override fun getException(): Throwable = error
    }
}
