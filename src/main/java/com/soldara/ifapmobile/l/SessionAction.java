/*
 * Lists two session actions: logging out and fingerprint.
 */
package com.soldara.ifapmobile.l;

public enum SessionAction {
    Logout,
    FingerPrint
}
