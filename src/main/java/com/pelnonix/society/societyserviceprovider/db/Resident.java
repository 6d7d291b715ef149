/*
 * Plain data holder for one resident row: each getter and setter only reads or assigns its field,
 * with no checks or copying.
 */
package com.pelnonix.society.societyserviceprovider.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the RESIDENTS table: a society resident with the registration numbers of the
 * vehicles they own.
 */
public class Resident {
    private String email;
    private String firstName;
    private String lastName;
    private String shortId;
    private String userRole;
    private String societyId;
    /**
     * Starts as an empty list, so getVehicles returns null only if setVehicles was given null; the
     * getter hands out this same list, so adding to it changes the resident.
     */
    private List<String> vehicles = new ArrayList<>();

    /**
     * Leaves every field null except vehicles; values are filled in through the setters.
     */
    public Resident() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getShortId() {
        return shortId;
    }

    public void setShortId(String shortId) {
        this.shortId = shortId;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getSocietyId() {
        return societyId;
    }

    public void setSocietyId(String societyId) {
        this.societyId = societyId;
    }

    public List<String> getVehicles() {
        return vehicles;
    }

    public void setVehicles(List<String> vehicles) {
        this.vehicles = vehicles;
    }
}
