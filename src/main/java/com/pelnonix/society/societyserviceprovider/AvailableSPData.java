package com.pelnonix.society.societyserviceprovider;

/**
 * One service provider who is free to take an order: the full name shown in the list and the
 * mobile number the order is assigned against.
 */
public class AvailableSPData {
    private String sp_name;
    private String sp_mobile;

    public AvailableSPData(String spname, String spmobile) {
        this.sp_name = spname;
        this.sp_mobile = spmobile;
    }

    public String getSPName() {
        return sp_name;
    }

    public String getSPMobile() {
        return sp_mobile;
    }
}
