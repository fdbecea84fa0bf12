/*
 * A mutable product record. Six of its eight fields come through the six-argument constructor.
 * packageLevel and productSubCategory are taken by neither constructor and are set afterwards. The
 * no-argument constructor leaves every field at its default of null, 0 or 0.0. Each field is an
 * Integer, int, double or String, all serializable, so the whole object travels when serialized.
 */
package com.calrador.mobile.customer.data;

import java.io.Serializable;

/**
 * A product: a service package, an add-on or a sub-product of a package.
 * Serializable: add-ons travel in a HashMap extra.
 */
public class ItemOilPackage implements Serializable {
    public Integer packageId;
    public String packageName;
    /**
     * A primitive int, unlike the boxed packageId, so it reads 0 rather than null when unset.
     */
    public int packageType;
    public double packagePrice;
    public String packageDescription;
    public String url;
    public String packageLevel;
    public String productSubCategory;

    public ItemOilPackage() {
    }

    public ItemOilPackage(Integer packageId, String packageName, int packageType, double packagePrice,
                          String packageDescription, String url) {
        this.packageId = packageId;
        this.packageName = packageName;
        this.packageType = packageType;
        this.packagePrice = packagePrice;
        this.packageDescription = packageDescription;
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public double getPackagePrice() {
        return packagePrice;
    }

    public void setPackagePrice(double packagePrice) {
        this.packagePrice = packagePrice;
    }

    public String getUrl() {
        return url;
    }

    public void setPackageLevel(String packageLevel) {
        this.packageLevel = packageLevel;
    }

    public void setProductSubCategory(String productSubCategory) {
        this.productSubCategory = productSubCategory;
    }
}
