package com.pelnonix.society.societyserviceprovider;

/**
 * One guest row of the exit list: the visit, the resident visited and the guest's mobile and
 * vehicle, as read from the guest search. Fields are read directly by MyGuestListAdapter.
 */
public class VisitorData {
    String visitId;
    String residentName;
    String residentEmail;
    String residentMobile;
    String residentAddress;
    String guestMobile;
    String guestVehicle;
    String societyId;

    VisitorData(String visitId, String residentName, String residentEmail, String residentMobile,
                String residentAddress, String guestMobile, String guestVehicle, String societyId) {
        this.visitId = visitId;
        this.residentName = residentName;
        this.residentEmail = residentEmail;
        this.residentMobile = residentMobile;
        this.residentAddress = residentAddress;
        this.guestMobile = guestMobile;
        this.guestVehicle = guestVehicle;
        this.societyId = societyId;
    }
}
