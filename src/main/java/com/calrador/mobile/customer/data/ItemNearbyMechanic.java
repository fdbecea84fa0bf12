package com.calrador.mobile.customer.data;

/**
 * A mechanic near the service location (getnearbydrivers); nearbyStatus is "green", "red" or "blue".
 */
public class ItemNearbyMechanic {
    public double lat;
    public double lng;
    public Integer mechanicId;
    public String name;
    public double distance;
    public String nearbyStatus;

    public ItemNearbyMechanic(double lat, double lng, Integer mechanicId, String name, double distance, String nearbyStatus) {
        this.lat = lat;
        this.lng = lng;
        this.mechanicId = mechanicId;
        this.name = name;
        this.distance = distance;
        this.nearbyStatus = nearbyStatus;
    }
}
