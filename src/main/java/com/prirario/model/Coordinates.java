/*
 * Mutable latitude and longitude pair with value equality.
 */
package com.prirario.model;

import java.util.Objects;

/**
 * A point in degrees; JSON keys "latitude" and "longitude". Compared by value.
 */
public class Coordinates {

    public double latitude;
    public double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Coordinates that = (Coordinates) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the boxed Doubles hashed by hashCode.
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }
}
