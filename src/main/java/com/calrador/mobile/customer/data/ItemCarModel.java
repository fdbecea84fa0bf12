package com.calrador.mobile.customer.data;

/**
 * A car model of one maker (carmodel/list/{makerId}); lookupParentId is the maker's id.
 */
public class ItemCarModel {
    public String lookupId;
    public String lookupName;
    public String lookupType;
    public String lookupParentId;
    public String image_path;

    public ItemCarModel(String lookupId, String lookupName, String lookupType, String lookupParentId, String image_path) {
        this.lookupId = lookupId;
        this.lookupName = lookupName;
        this.lookupType = lookupType;
        this.lookupParentId = lookupParentId;
        this.image_path = image_path;
    }
}
