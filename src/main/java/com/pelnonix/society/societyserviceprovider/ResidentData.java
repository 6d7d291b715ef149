/*
 * Holds one resident's contact details plus a click listener for a request button. Values come in
 * only through the six-argument constructor or the setters; the no-argument constructor leaves
 * every field null.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.View;

public class ResidentData {

    /**
     * Each field is stored exactly as given, with no checks, so any of them may be null.
     */
    private String resident_name;
    private String resident_mobile;
    private String resident_address;
    private String resident_landline;
    private String resident_email;
    private String resident_preferred_contact_mode;

    public View.OnClickListener getRequestBtnClickListener() {
        return requestBtnClickListener;
    }

    public void setRequestBtnClickListener(View.OnClickListener requestBtnClickListener) {
        this.requestBtnClickListener = requestBtnClickListener;
    }

    /**
     * Set by neither constructor; it stays null until setRequestBtnClickListener is called.
     */
    private View.OnClickListener requestBtnClickListener;

    public ResidentData() {

    }

    /**
     * Email comes first here, ahead of name, unlike the field and getter order, so callers must
     * pass arguments in this order or the values land in the wrong fields.
     */
    public ResidentData(String resident_email, String resident_name, String resident_mobile, String resident_address, String resident_landline, String resident_preferred_contact_mode) {

        this.resident_name = resident_name;
        this.resident_email = resident_email;
        this.resident_mobile = resident_mobile;
        this.resident_address = resident_address;
        this.resident_landline = resident_landline;
        this.resident_preferred_contact_mode = resident_preferred_contact_mode;
    }

    public String getResidentName() {
        return resident_name;
    }

    public void setResidentName(String resident_name) {
        this.resident_name = resident_name;
    }

    public String getResidentAddress() {
        return resident_address;
    }

    public void setResidentAddress(String resident_address) {
        this.resident_address = resident_address;
    }

    public String getResidentMobile() {
        return resident_mobile;
    }

    public void setResidentMobile(String resident_mobile) {
        this.resident_mobile = resident_mobile;
    }

    public String getResidentEmail() {
        return resident_email;
    }

    public void setResidentEmail(String resident_email) {
        this.resident_email = resident_email;
    }

    public String getResidentLandline() {
        return resident_landline;
    }

    public void setResidentLandline(String resident_landline) {
        this.resident_landline = resident_landline;
    }

    public String getResidentPreferredContactMode() {
        return resident_preferred_contact_mode;
    }

    public void setResidentPreferredContactMode(String resident_preferred_contact_mode) {
        this.resident_preferred_contact_mode = resident_preferred_contact_mode;
    }

}
