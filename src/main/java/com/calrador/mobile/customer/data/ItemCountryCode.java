package com.calrador.mobile.customer.data;

/**
 * A country of the phone-prefix list: name, dial code and ISO code.
 */
public class ItemCountryCode {
    public String mName;
    public String mDialCode;
    public String mCode;

    public ItemCountryCode(String name, String dialCode, String code) {
        mName = name;
        mDialCode = dialCode;
        mCode = code;
    }
}
