/*
 * Resolves the API and image base URLs from app string resources once, when the class initializes,
 * and exposes them through static getters.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.util.AppUtils;
import com.soldara.ifapmobile.util.PrefKeys;

import java.util.Objects;

public final class IFAPApiKt {
    private static final String API_BASE_URL;
    private static final String API_IMAGE_URL;

    static {
        // If either resource is null, requireNonNull throws inside the static initializer, so the
        // first access to this class fails with an initialization error.
        API_BASE_URL = Objects.requireNonNull(AppUtils.Helper.getStringResource(PrefKeys.Companion.getBaseUrl()));
        API_IMAGE_URL = Objects.requireNonNull(AppUtils.Helper.getStringResource(PrefKeys.Companion.getImageBaseUrl()));
    }

    public static final String getAPI_BASE_URL() {
        return API_BASE_URL;
    }

    public static final String getAPI_IMAGE_URL() {
        return API_IMAGE_URL;
    }
}
