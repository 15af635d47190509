/*
 * Holds a dataIni and dataFim string pair fixed at construction and readable only through the two
 * getters below.
 */
package com.soldara.ifapmobile.models;

public final class GenericRequestWithDates {

    private final String dataIni;
    private final String dataFim;

    public GenericRequestWithDates(String dataIni, String dataFim) {
        this.dataIni = dataIni;
        this.dataFim = dataFim;
    }

    public final String getDataFim$app_envStoreRelease() {
        return dataFim;
    }

    public final String getDataIni$app_envStoreRelease() {
        return dataIni;
    }
}
