/*
 * Declares a single accessor that returns the Throwable behind a failed result.
 */
package com.soldara.ifapmobile.models;

public interface ErrorResult {
    Throwable getException();
}
