package com.soldara.ifapmobile.util;

/**
 * Supplies the data of a call.
 */
public interface DataRetriever<DATA> {
    /**
     * @return the retrieved data
     */
    DATA retrieveData();
}
