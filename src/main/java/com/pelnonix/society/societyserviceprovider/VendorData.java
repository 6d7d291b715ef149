/*
 * Wraps a single vendor name string; the empty constructor leaves it null until setVendorName is
 * called.
 */
package com.pelnonix.society.societyserviceprovider;

public class VendorData {
    private String m_vendor_name;
    public VendorData(String Vendorname)
    {
        this.m_vendor_name = Vendorname;
    }
    public VendorData()
    {

    }
    public String getVendorName() {
        return m_vendor_name;
    }

    public void setVendorName(String Vendorname) {
        this.m_vendor_name = Vendorname;
    }
}
