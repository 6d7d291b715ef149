/*
 * Plain holder for one vehicle row: its number plus the owner's email, name, address and mobile,
 * passed between VehicleSQLStore and its callers.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

public class VehicleSociety {
    String email;
    String name;
    String address;
    String mobile;
    String vehicleNumber;


    /**
     * The argument order differs from the table's column order, with email first and the vehicle
     * number last.
     */
    public VehicleSociety(String email, String name, String address, String mobile, String vehicleNumber) {
        this.email = email;
        this.name = name;
        this.address = address;
        this.mobile = mobile;
        this.vehicleNumber = vehicleNumber;

    }

    /**
     * Leaves every field null; readBy fills each one through the setters.
     */
    public VehicleSociety() {

    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }



    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

}
