/*
 * Holds one vehicle entry record as seven strings: vehicle number, resident address, name and
 * number, guest number, entry time and association. They are filled either all at once by the
 * seven-argument constructor or one at a time by setters after the empty constructor; nothing is
 * parsed or checked on the way in or out.
 */
package com.pelnonix.society.societyserviceprovider;

public class VehicleData {
    private String m_vehicle_number;
    private String m_resident_address;
    private String m_guest_number;
    private String m_time_entry;
    private String m_association;
    private String m_resident_number;
    private String m_resident_name;


    /**
     * Argument order differs from field order: the third argument is the resident number, the
     * fourth the guest number, and the last one, username, becomes the resident name, so
     * positional callers must follow this order.
     */
    public VehicleData(String vehicle_number,String address,String resident_number,
                       String guest_number,String entry_time,String association,String username)
    {
        this.m_vehicle_number = vehicle_number;
        this.m_resident_address = address;
        this.m_guest_number = guest_number;
        this.m_time_entry = entry_time;
        this.m_association = association;
        this.m_resident_number = resident_number;
        this.m_resident_name = username;
    }

    /**
     * Leaves every field null until the matching setter is called.
     */
    public VehicleData()
    {

    }

    public String getAssociation() {
        return m_association;
    }

    public String getGuestNumber() {
        return m_guest_number;
    }

    public String getResidentAddress() {
        return m_resident_address;
    }

    public String getResidentName() {
        return m_resident_name;
    }

    public String getResidentNumber() {
        return m_resident_number;
    }

    /**
     * Entry time is kept as the string it was given; no date format is imposed here.
     */
    public String getTimeOfEntry() {
        return m_time_entry;
    }

    public String getVehicleNumber() {
        return m_vehicle_number;
    }

    public void setAssociation(String association) {
        this.m_association = association;
    }

    public void setGuestNumber(String guestNumber) {
        this.m_guest_number = guestNumber;
    }

    public void setResidentAddress(String residentAddress) {
        this.m_resident_address = residentAddress;
    }

    public void setResidentName(String residentName) {
        this.m_resident_name = residentName;
    }

    public void setResidentNumber(String residentNumber) {
        this.m_resident_number = residentNumber;
    }

    public void setTimeOfEntry(String timeOfEntry) {
        this.m_time_entry = timeOfEntry;
    }

    public void setVendorName(String Vendorname) {
        this.m_vehicle_number = Vendorname;
    }
}
