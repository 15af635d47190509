/*
 * Holds a latitude and longitude pair; the constructor boxes the two primitive doubles into Double
 * fields, which the getters return unchanged.
 */
package com.soldara.ifapmobile.database;

import java.io.Serializable;

public final class Coordinates implements Serializable {

	private Double latitude;
	private Double longitude;

	public Coordinates(double latitude, double longitude){
		this.latitude = latitude;
		this.longitude = longitude;

	}

	public final Double getLatitude() {
		return this.latitude;
	}

	public final Double getLongitude() {
		return this.longitude;
	}
}
