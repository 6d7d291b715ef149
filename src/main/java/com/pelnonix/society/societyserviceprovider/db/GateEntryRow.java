/*
 * Holds one GATE_LOGS row in memory. GateLogsDao fills it with the setters when it reads a cursor,
 * and reads it with the getters when it saves. The id matters only for rows read back from the
 * table, because save lets the database assign it.
 */
package com.pelnonix.society.societyserviceprovider.db;

public class GateEntryRow {
    private String userName;
    private long id;
    private String accessType;
    private String details;
    private String email;
    private String userRole;
    /**
     * A null value makes save leave out the vehicle column, so the stored value is NULL.
     */
    private String vehicles = null;
    private String device;
    /**
     * Kept as text, and written into a NUMERIC column.
     */
    private String datetime;
    private String societyId;

    public String getUserName() {
        return userName;
    }

    public String getAccessType() {
        return accessType;
    }

    public String getDetails() {
        return details;
    }

    public String getEmail() {
        return email;
    }
    public String getUserRole() {
        return userRole;
    }

    public String getVehicles() {
        return vehicles;
    }

    public String getDevice() {
        return device;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getSocietyId() {
        return societyId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public void setUserRole(String role) {
        this.userRole = role;
    }
    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setVehicles(String vehicles) {
        this.vehicles = vehicles;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setSocietyId(String societyId) {
        this.societyId = societyId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
