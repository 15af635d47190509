/*
 * Holds a utilizador and password pair fixed at construction and readable only through the two
 * getters whose names end in $app_envStoreRelease.
 */
package com.soldara.ifapmobile.models;

public final class LoginRequest {

    private final String utilizador;
    private final String password;

    public LoginRequest(String utilizador, String password) {
        this.utilizador = utilizador;
        this.password = password;
    }

    public final String getPassword$app_envStoreRelease() {
        return password;
    }

    public final String getUtilizador$app_envStoreRelease() {
        return utilizador;
    }
}
