/*
 * Plain holder for one guest still inside, filled once through the constructor and read field by
 * field by PresentGuestAdapter; there are no setters or checks, so any field may be null.
 */
package com.pelnonix.society.societyserviceprovider;

/**
 * One guest who entered the society and has not yet been marked out, with the resident visited.
 */
public class PresentGuestData {
    String guestName;
    String guestMobile;
    String loginTime;
    String vehicleNumber;
    String customerName;
    String customerAddress;
    String contactPersonMobile;
    String guestType;
    String visitId;

    /**
     * The order differs from the display: loginTime is third and guestType eighth, so callers must
     * match arguments by position.
     */
    PresentGuestData(String guestName, String guestMobile, String loginTime, String vehicleNumber, String customerName, String customerAddress, String contactPersonMobile, String guestType, String visitId) {
        this.guestName = guestName;
        this.guestMobile = guestMobile;
        this.loginTime = loginTime;
        this.vehicleNumber = vehicleNumber;
        this.customerName = customerName;
        this.customerAddress = customerAddress;
        this.contactPersonMobile = contactPersonMobile;
        this.guestType = guestType;
        this.visitId = visitId;
    }
}
