package com.calrador.mobile.customer.data;

/**
 * A car maker (carmanufacturer/list). flagFeatured marks the makers listed under the featured header.
 */
public class ItemCarManufacturer {
    public int id;
    public String name;
    public String imagePath;
    public boolean flagFeatured;

    public ItemCarManufacturer(int id, String name, String imagePath, boolean flagFeatured) {
        this.id = id;
        this.name = name;
        this.imagePath = imagePath;
        this.flagFeatured = flagFeatured;
    }
}
