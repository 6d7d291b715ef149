/*
 * Holds one resident's contact details as plain strings, filled either field by field through the
 * setters or all at once through the eight-argument constructor; every getter returns its field
 * unchanged.
 */
package com.pelnonix.society.societyserviceprovider;

public class ResidentSociety {
    String email;
    String name;
    String address;
    String mobile;
    String landline;
    String commPref;
    /**
     * This is the only public field, read and written through getNameAddress and setNameAddress,
     * so outside code can also reach it directly.
     */
    public String _name_address;
    /**
     * The timestamp is kept as text and is never parsed or checked here.
     */
    String timestamp;

    /**
     * This constructor leaves every field null until the setters run.
     */
    public ResidentSociety() {
    }

    /**
     * All eight parameters are Strings, so arguments given in the wrong order still compile and
     * land in the wrong fields.
     */
    public ResidentSociety(String email, String name, String address, String mobile, String landline,String commPref,String _name_address,String timestamp){
        this.email=email;
        this.name=name;
        this.address=address;
        this.mobile=mobile;
        this.landline=landline;
        this.commPref=commPref;
        this._name_address=_name_address;
        this.timestamp=timestamp;

    }


    public String getAddress() {
        return address;
    }
    public String getCommPref() {
        return commPref;
    }

    public String getEmail() {
        return email;
    }

    public String getLandline() {
        return landline;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }
    public String getNameAddress() {
        return _name_address;
    }
    public String getTimestamp() {
        return timestamp;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setCommPref(String commPref) {
        this.commPref = commPref;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setNameAddress(String _name_address) {
        this._name_address = _name_address;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
