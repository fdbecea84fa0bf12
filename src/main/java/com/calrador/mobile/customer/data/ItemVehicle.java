/*
 * Holds one vehicle. fromJson reads a JSON row through CommonHelper's null-check helpers and
 * passes the values to the constructor. The fields are public and can be changed after
 * construction.
 */
package com.calrador.mobile.customer.data;

import com.calrador.mobile.customer.utilities.CommonHelper;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One of the user's vehicles (uservehicle/list). Serializable: it is handed back as the
 * "selected_vehicle" extra of the vehicle picker.
 */
public class ItemVehicle implements Serializable {
    public Integer userId;
    public Integer userVehicleId;
    public String carManufacturer;
    public String carModel;
    public String carPlate;
    public String remarks;
    /**
     * A primitive int while the constructor takes an Integer, so a null carModelId argument throws
     * NullPointerException on unboxing. userId and userVehicleId stay boxed and keep a null.
     */
    public int carModelId;

    public ItemVehicle(Integer userId, Integer userVehicleId, String carManufacturer, String carModel,
                       String carPlate, String remarks, Integer carModelId) {
        this.userId = userId;
        this.userVehicleId = userVehicleId;
        this.carManufacturer = carManufacturer;
        this.carModel = carModel;
        this.carPlate = carPlate;
        this.remarks = remarks;
        this.carModelId = carModelId;
    }

    /** One row of uservehicle/list's "result", read as VehicleFragment reads it. */
    public static ItemVehicle fromJson(JSONObject item) {
        // JSON keys are matched exactly as spelled here, case included, e.g. "Car_Model_ID". A key
        // the row lacks leaves the field with whatever the CommonHelper check returns for it.
        return new ItemVehicle(CommonHelper.jsonNullCheckInteger(item, "UserId"),
                CommonHelper.jsonNullCheckInteger(item, "UserVehicleId"),
                CommonHelper.jsonNullCheck(item, "Car_Manufacturer"),
                CommonHelper.jsonNullCheck(item, "Car_Model"),
                CommonHelper.jsonNullCheck(item, "Car_Plate"),
                CommonHelper.jsonNullCheck(item, "Remarks"),
                CommonHelper.jsonNullCheckInteger(item, "Car_Model_ID"));
    }
}
