/*
 * Puts the username and password into a LoginRequest and passes WebApi's loginUser request to the
 * CallHandler; IFAPApi.login builds one per attempt.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.models.Login;
import com.soldara.ifapmobile.models.LoginRequest;
import com.soldara.ifapmobile.util.CallHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Response;

final class LoginAction implements
        Function1<CallHandler<Login, Response<Login>>, Unit> {
    final String username;
    final String password;

    LoginAction(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Unit invoke(CallHandler<Login, Response<Login>> handler) {
        // The credentials are read from the fields at invoke time, so the object must be built
        // with their final values.
        handler.setClient(WebApi.INSTANCE.createNetworkService().loginUser(new LoginRequest(username, password)));
        return Unit.INSTANCE;
    }
}
