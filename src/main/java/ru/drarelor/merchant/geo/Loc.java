package ru.drarelor.merchant.geo;

/**
 * A latitude and longitude in degrees.
 */
public class Loc {
    /**
     * The coordinates are boxed, but LocationUtils always fills both.
     */
    public Double lat;
    public Double lon;

    public Loc(Double lat, Double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
