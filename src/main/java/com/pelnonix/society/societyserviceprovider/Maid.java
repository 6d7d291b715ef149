/*
 * Plain data holder for one maid record. It has ten public string fields, set either all at once
 * by the full constructor or one at a time through getters and setters, with no validation or
 * derived values.
 */
package com.pelnonix.society.societyserviceprovider;

public class Maid {
    /**
     * The fields are public, so callers can skip the accessors. _mail_to is exposed as getMailTo
     * and setMailTo.
     */
    public String _mail_to, maidName, cardNo, qr, worksAt, picURL, maidAccessStatus, ts, dose1,dose2;

    /**
     * Leaves every field null until it is set.
     */
    public Maid() {
    }

    /**
     * The argument order is not the declaration order: qr, cardNo, maidName, maidAccessStatus,
     * mailto, worksAt, picURL, ts, dose1, dose2. All arguments are strings, so swapping two of
     * them still compiles.
     */
    public Maid(String qr, String cardNo, String maidName, String maidAccessStatus, String mailto, String worksAt, String picURL, String ts, String dose1,String dose2) {
        this.qr = qr;
        this.cardNo = cardNo;
        this.maidName = maidName;
        this.maidAccessStatus = maidAccessStatus;
        this._mail_to = mailto;
        this.worksAt = worksAt;
        this.picURL = picURL;
        this.ts = ts;
        this.dose1 = dose1;
        this.dose2 = dose2;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getDose1() {
        return dose1;
    }

    public String getDose2() {
        return dose2;
    }

    public String getMaidAccessStatus() {
        return maidAccessStatus;
    }

    public String getMaidName() {
        return maidName;
    }

    public String getMailTo() {
        return _mail_to;
    }

    public String getPicURL() {
        return picURL;
    }

    public String getQR() {
        return qr;
    }

    public String getTS() {
        return ts;
    }

    public String getWorksAt() {
        return worksAt;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setDose1(String dose1) {
        this.dose1 = dose1;
    }

    public void setDose2(String dose2) {
        this.dose2 = dose2;
    }

    public void setMaidAccessStatus(String maidAccessStatus) {
        this.maidAccessStatus = maidAccessStatus;
    }

    public void setMaidName(String maidName) {
        this.maidName = maidName;
    }

    public void setMailTo(String mailto) {
        this._mail_to = mailto;
    }

    public void setPicURL(String picURL) {
        this.picURL = picURL;
    }

    public void setQR(String qr) {
        this.qr = qr;
    }

    public void setTS(String ts) {
        this.ts = ts;
    }

    public void setWorksAt(String worksAt) {
        this.worksAt = worksAt;
    }

}
