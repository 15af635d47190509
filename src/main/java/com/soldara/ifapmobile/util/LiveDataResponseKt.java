package com.soldara.ifapmobile.util;

import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.models.GenericResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class LiveDataResponseKt {
    /**
     * Creates a {@link CallHandler}, lets {@code block} configure it and returns the result of its call.
     *
     * @param block - function that configures the call handler
     * @return the observable response produced by the call handler
     */
    @NotNull
    public static final <RESPONSE, DATA> LiveData<GenericResponse<DATA>> buildLiveData(@NotNull Function1<? super CallHandler<RESPONSE, DATA>, Unit> block) {
        CallHandler<RESPONSE, DATA> callHandler = new CallHandler<>();
        block.invoke(callHandler);
        return callHandler.makeCall();
    }
}
