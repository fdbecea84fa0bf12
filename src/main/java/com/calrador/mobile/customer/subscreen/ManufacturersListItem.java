/*
 * Plain data holder that pairs a header label and an isHeader flag with an ItemCarManufacturer and
 * a featured flag; the fields are public and can also be reached through getters and setters.
 */
package com.calrador.mobile.customer.subscreen;

import com.calrador.mobile.customer.data.ItemCarManufacturer;

public class ManufacturersListItem {
    public String header;
    public boolean flagFeatured ;
    public boolean isHeader ;
    public ItemCarManufacturer itemCarManufacturer;

    public ItemCarManufacturer getItemCarManufacturer() {
        return itemCarManufacturer;
    }

    public void setItemCarManufacturer(ItemCarManufacturer itemCarManufacturer) {
        this.itemCarManufacturer = itemCarManufacturer;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public boolean isFlagFeatured() {
        return flagFeatured;
    }

    public void setFlagFeatured(boolean flagFeatured) {
        this.flagFeatured = flagFeatured;
    }

    public boolean isHeader() {
        return isHeader;
    }

    /**
     * This overloads setHeader(String): a boolean argument sets the isHeader flag, while a String
     * argument sets the header text.
     */
    public void setHeader(boolean header) {
        isHeader = header;
    }
}
