/*
 * Mutable holder for one guest visit: the resident's email, name, mobile and address, the guest's
 * mobile and vehicle, a visit id, a guest count and a click listener for a request button.
 * Constructors and setters assign fields directly with no checks, so any field may be null, or the
 * count 0, until set.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.View;

public class GuestData {
    /**
     * No constructor sets the listener; it stays null until setRequestBtnClickListener is called.
     */
    private View.OnClickListener requestBtnClickListener;
    private String resident_email;
    private String resident_name;
    private String resident_address;
    private String resident_mobile;
    private String guest_mobile;
    private String guest_vehicle;
    private String visit_id;
    /**
     * 0 when built with the no-argument constructor.
     */
    private int count;

    public GuestData() {
    }

    /**
     * Parameters run email, name, mobile, address, unlike the field order, so callers must pass
     * the mobile before the address; a swap still compiles because both are String.
     */
    public GuestData(String resident_email,
                     String resident_name,
                     String resident_mobile,
                     String resident_address,
                     String guest_mobile,
                     String guest_vehicle,
                     String visit_id,
                     int count) {
        this.resident_name = resident_name;
        this.resident_email = resident_email;
        this.resident_mobile = resident_mobile;
        this.resident_address = resident_address;
        this.guest_mobile = guest_mobile;
        this.guest_vehicle = guest_vehicle;
        this.visit_id = visit_id;
        this.count = count;
    }

    /**
     * count is exposed as getGuestCount and setGuestCount.
     */
    public int getGuestCount() {
        return count;
    }

    public String getGuestMobile() {
        return guest_mobile;
    }

    public String getGuestVehicle() {
        return guest_vehicle;
    }

    public View.OnClickListener getRequestBtnClickListener() {
        return requestBtnClickListener;
    }

    public String getResidentAddress() {
        return resident_address;
    }

    public String getResidentEmail() {
        return resident_email;
    }

    public String getResidentMobile() {
        return resident_mobile;
    }

    public String getResidentName() {
        return resident_name;
    }

    public String getVisitId() {
        return visit_id;
    }

    public void setGuestCount(int count) {
        this.count = count;
    }

    public void setGuestMobile(String guest_mobile) {
        this.guest_mobile = guest_mobile;
    }

    public void setGuestVehicle(String guest_vehicle) {
        this.guest_vehicle = guest_vehicle;
    }

    public void setRequestBtnClickListener(View.OnClickListener requestBtnClickListener) {
        this.requestBtnClickListener = requestBtnClickListener;
    }

    public void setResidentAddress(String resident_address) {
        this.resident_address = resident_address;
    }

    public void setResidentEmail(String resident_email) {
        this.resident_email = resident_email;
    }

    public void setResidentMobile(String resident_mobile) {
        this.resident_mobile = resident_mobile;
    }

    public void setResidentName(String resident_name) {
        this.resident_name = resident_name;
    }

    public void setVisitId(String visit_id) {
        this.visit_id = visit_id;
    }
}
