/*
 * Holds the six display strings that Barcode.getDataInfo builds: full name, company, position,
 * phone, email and address. The six-argument constructor sets them, getters read them, and the
 * no-argument constructor leaves all six null.
 */
package com.symetix.neoapplib.barcode;

public class BarcodeDataInfo {
    String mName;
    String mCompany;
    String mPosition;
    String mPhone;
    String mEmail;
    String mAddress;

    public BarcodeDataInfo() {

    }

    public BarcodeDataInfo(String name, String company, String position, String phone, String email, String address) {
        mName = name;
        mCompany = company;
        mPosition = position;
        mPhone = phone;
        mEmail = email;
        mAddress = address;
    }

    /**
     * Returns the first constructor argument.
     */
    public String getFullName() {
        return mName;
    }

    public String getCompany() {
        return mCompany;
    }

    public String getPosition() {
        return mPosition;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getAddress() {
        return mAddress;
    }
}
