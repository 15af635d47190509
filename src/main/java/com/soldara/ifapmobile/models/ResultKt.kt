/*
 * Extension helpers that unwrap a Result: getOrNull yields null for failures, and getOrThrow
 * rethrows them.
 */
@file:JvmName("ResultKt")

package com.soldara.ifapmobile.models

fun <T> Result<T>.getOrNull(): T? = if (this is Result.Ok) value else null

/**
 * A non-null argument overrides the stored exception.
 */
fun <T> Result<T>.getOrThrow(exception: Throwable? = null): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception ?: this.exception
    is Result.Exception -> throw exception ?: this.exception
}
