package com.prirario.model;

import java.util.Objects;

/**
 * A city found near the user, with the point it was found at. Two entries are the same city when
 * their locations are equal, wherever the points lie.
 */
public class NearbyCity {

    public LocationResponseApi location;
    public Coordinates coordinates;

    public NearbyCity(LocationResponseApi location, Coordinates coordinates) {
        this.location = location;
        this.coordinates = coordinates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NearbyCity that = (NearbyCity) o;
        return Objects.equals(location, that.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(location);
    }
}
