/*
 * An empty generic abstract base type with no members.
 */
package com.soldara.ifapmobile.networking;

public abstract class BaseApiResponse<T> {}
