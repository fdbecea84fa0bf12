package com.calrador.mobile.customer.data;

/**
 * A tax period: from startDate to endDate (both "yyyy-MM-dd", inclusive) bookings carry
 * tax_percent percent of tax, shown under tax_code.
 */
public class GstData {
    private String startDate;
    private String endDate;
    private float tax_percent;
    private String tax_code;

    public GstData(String startDate, String endDate, float tax_percent, String tax_code) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.tax_percent = tax_percent;
        this.tax_code = tax_code;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public float getTax_percent() {
        return tax_percent;
    }

    public String getTax_code() {
        return tax_code;
    }
}
