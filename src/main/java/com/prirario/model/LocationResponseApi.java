/*
 * Location triple of city, country and language, compared by value.
 */
package com.prirario.model;

import java.util.Objects;

public class LocationResponseApi {

    public String city;
    public String country;
    public String language;

    public LocationResponseApi(String city, String country, String language) {
        this.city = city;
        this.country = country;
        // A null language becomes an empty string; city and country keep null as given.
        this.language = language == null ? "" : language;
    }

    /**
     * Compares all three fields null-safely through Objects.equals. hashCode hashes the same
     * three, so equal objects share a hash and can serve as map or set keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationResponseApi that = (LocationResponseApi) o;
        return Objects.equals(city, that.city) && Objects.equals(country, that.country) && Objects.equals(language, that.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(city, country, language);
    }
}
