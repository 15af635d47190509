package com.soldara.ifapmobile.util;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * class to save all keys used to read or write stored preferences
 */
public final class PrefKeys {
    public static final Companion Companion = new Companion(null);
    public static String baseUrl = "base_url";
    public static String imageBaseUrl = "image_base_url";
    public static String serverUsername = "server_username";
    public static String serverPassword = "server_password";
    public static String contentType = "content_type";
    public static String apiKeyAppCenter = "api_ley_app_center";
    public static String isShowFingerprintDialog = "is_show_fingerprint_dialog";
    public static String isBiometricActivated = "is_biometric_activated";
    public static String initializationVector = "initialization_vector";
    public static String userId = "user_id";
    public static String CLIENT_ID = "client_id";
    public static String CLIENT_SECRET = "client_secret";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * key used to save and retrieve the backend server url
         */
        public final String getBaseUrl() {
            return baseUrl;
        }

        /**
         * key used to save and retrieve the image base url
         */
        public final String getImageBaseUrl() {
            return imageBaseUrl;
        }

        /**
         * key used to save and retrieve the Server Username
         */
        public final String getServerUsername() {
            return serverUsername;
        }

        /**
         * key used to save and retrieve the Server Password
         */
        public final String getServerPassword() {
            return serverPassword;
        }

        /**
         * key used to retrieve the Server Content Type
         */
        public final String getContentType() {
            return contentType;
        }

        /**
         * key used to save and retrieve the app center API KEY
         */
        public final String getApiKeyAppCenter() {
            return apiKeyAppCenter;
        }

        /**
         * key used to retrieve the preference on showing the fingerprint dialog
         */
        public final String getIsShowFingerprintDialog() {
            return isShowFingerprintDialog;
        }

        public final String getIsBiometricActivated() {
            return isBiometricActivated;
        }

        /**
         * key used to retrieve the initializationVector
         */
        public final String getInitializationVector() {
            return initializationVector;
        }

        /**
         * key used to retrieve the user id
         */
        public final String getUserId() {
            return userId;
        }
    }
}
