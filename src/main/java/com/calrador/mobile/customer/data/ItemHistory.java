/*
 * Carries one service record as public fields with three getters. The constructor takes bookingId
 * and bookingStatus as Integer but stores them in int fields, so a null for either throws
 * NullPointerException on unboxing. Prices arrive both as text in priceStr and as numbers, and
 * they are stored side by side with none derived from another.
 */
package com.calrador.mobile.customer.data;

/**
 * One service record (getservicerecords). bookingStatus 0, 1 and 2 are the current bookings.
 */
public class ItemHistory {
    public int bookingId;
    public int bookingStatus;
    public String bookingStatusStr;
    public String bookingDateTime;
    public String bookingDateTimeStr;
    /**
     * Kept boxed, unlike the ids above, so a null rating passed in stays null.
     */
    public Integer driverRating;
    public String clientCarPlate;
    public String priceStr;
    public String packageName;
    public double packagePrice;
    public double bookingPrice;
    public String voucher;
    public double discountedPrice;

    public ItemHistory(Integer bookingId, Integer bookingStatus, String bookingStatusStr, String bookingDateTime,
                       String bookingDateTimeStr, Integer driverRating, String clientCarPlate, String priceStr,
                       String packageName, double packagePrice, double bookingPrice, String voucher,
                       double discountedPrice) {
        this.bookingId = bookingId;
        this.bookingStatus = bookingStatus;
        this.bookingStatusStr = bookingStatusStr;
        this.bookingDateTime = bookingDateTime;
        this.bookingDateTimeStr = bookingDateTimeStr;
        this.driverRating = driverRating;
        this.clientCarPlate = clientCarPlate;
        this.priceStr = priceStr;
        this.packageName = packageName;
        this.packagePrice = packagePrice;
        this.bookingPrice = bookingPrice;
        this.voucher = voucher;
        this.discountedPrice = discountedPrice;
    }

    public String getClientCarPlate() {
        return clientCarPlate;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getBookingDateTimeStr() {
        return bookingDateTimeStr;
    }
}
