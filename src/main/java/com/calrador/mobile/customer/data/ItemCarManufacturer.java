package com.calrador.mobile.customer.data;

/**
 * A car maker (carmanufacturer/list). falFeatured marks the makers listed under the featured header.
 */
public class ItemCarManufacturer {
    public int id;
    public String name;
    public String imagePath;
    public boolean falFeatured;

    public ItemCarManufacturer(int id, String name, String imagePath, boolean falFeatured) {
        this.id = id;
        this.name = name;
        this.imagePath = imagePath;
        this.falFeatured = falFeatured;
    }
}
