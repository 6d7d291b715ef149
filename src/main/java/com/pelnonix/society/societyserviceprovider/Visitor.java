/*
 * Plain holder for one visitor's QR value, registration number, name, phone number and address,
 * filled by the five-argument constructor or by setters after the empty one.
 */
package com.pelnonix.society.societyserviceprovider;

public class Visitor {

    /**
     * Fields are package-private, so code in this package can read them without the getters.
     */
    String qr;
    String registrationNo;
    String name;
    String phoneNumber;
    String address;

    /**
     * Leaves every field null.
     */
    public Visitor()
    {

    }

    public Visitor(String qr, String registrationNo, String name,
                   String phoneNumber, String address)
    {
        this.qr = qr;
        this.registrationNo = registrationNo;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getQR() {
        return qr;
    }

    public String getRegisrationNo() {
        return registrationNo;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setQR(String qr) {
        this.qr = qr;
    }

    public void setRegisrationNo(String regNo) {
        this.registrationNo = regNo;
    }
}
