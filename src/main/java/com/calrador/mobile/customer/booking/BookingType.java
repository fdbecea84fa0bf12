/*
 * Maps each booking category to a fixed integer id and back; findByTypeId scans every constant and
 * returns null for an id with no match, such as 0 or 5.
 */
package com.calrador.mobile.customer.booking;

public enum BookingType {
    CARSERVICE(1),
    ROADSIDEASSISTANCE(2),
    BATTERIES(3),
    ADDONS(4);

    private final int typeId;

    BookingType(int id) {
        typeId = id;
    }

    public int getValue() {
        return typeId;
    }

    public static BookingType findByTypeId(int id) {
        for (BookingType bookingType : BookingType.values()) {
            if (bookingType.getValue() == id) {
                return bookingType;
            }
        }
        return null;
    }
}
