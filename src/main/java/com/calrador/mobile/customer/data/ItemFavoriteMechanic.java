/*
 * Holds one mechanic row as plain public fields, and the constructor copies each argument
 * unchanged with no checks or defaults. The boxed Integer fields keep a null that is passed in.
 * distance is a primitive double, so it always has a value.
 */
package com.calrador.mobile.customer.data;

/**
 * A mechanic in the browse list (alldrivers).
 */
public class ItemFavoriteMechanic {
    public Integer driverId;
    public String name;
    public String ic;
    public Integer gender;
    public String carPlate;
    public String photoUrl;
    public Integer carType;
    public double distance;
    public Integer currentDriverBookingDriverId;

    public ItemFavoriteMechanic(Integer driverId, String name, String ic, Integer gender, String carPlate, String photoUrl,
                                Integer carType, double distance, Integer currentDriverBookingDriverId) {
        this.driverId = driverId;
        this.name = name;
        this.ic = ic;
        this.gender = gender;
        this.carPlate = carPlate;
        this.photoUrl = photoUrl;
        this.carType = carType;
        this.distance = distance;
        this.currentDriverBookingDriverId = currentDriverBookingDriverId;
    }
}
