/*
 * Holds one handyman order as plain mutable fields, filled either all at once through the full
 * constructor or field by field through setters. HandymanOrderAdapter reads it when binding a
 * card: the status string selects the card's look, and the timeline array supplies the history
 * text.
 */
package com.pelnonix.society.societyserviceprovider;

import org.json.JSONArray;

public class HandymanOrderData {
    private String orderid;
    /**
     * Values the adapter handles are "pending", "picked", "temporarily_parked",
     * "customer_not_available", "cancelled_by_customer" and "complete"; any other value gets the
     * grey card with no button text of its own.
     */
    private String order_status;
    private String servicetype;
    private String society_id;
    private String serviceman_id;
    private String serviceman_name;
    private String customer_name;
    private String customer_address;
    private String customer_mobile;
    private String customer_email;
    private String order_description;
    private String otp_closure;
    /**
     * Each element is read as an object with "status" and "time" strings and an optional
     * "comment_on_status_change"; null means no timeline.
     */
    private JSONArray timeline_data;

    /**
     * Leaves every field null; the status must be set before the adapter binds the order, since
     * the adapter calls equals on it.
     */
    public HandymanOrderData(){

    };

    /**
     * Parameters map in order onto the fields: status goes to order_status, desc to
     * order_description and otp to otp_closure.
     */
    public HandymanOrderData(String orderid, String status, String servicetype, String society_id, String serviceman_id, String serviceman_name, String customer_name, String customer_address, String customer_mobile, String customer_email, String desc, String otp, JSONArray timelinedata) {
        this.orderid = orderid;
        this.order_status = status;
        this.servicetype=servicetype;
        this.society_id=society_id;
        this.serviceman_id=serviceman_id;
        this.serviceman_name=serviceman_name;
        this.customer_name=customer_name;
        this.customer_address=customer_address;
        this.customer_mobile=customer_mobile;
        this.customer_email=customer_email;
        this.order_description=desc;
        this.otp_closure=otp;
        this.timeline_data=timelinedata;
    }

    public String getOrderId() {
        return orderid;
    }
    public String getOrderStatus() {
        return order_status;
    }
    public String getServicetype() { return servicetype; }
    public String getSocietyId() { return society_id; }
    public String getServiceManId() { return serviceman_id; }
    public String getServiceManName() { return serviceman_name; }
    public String getCustomername() { return customer_name; }
    public String getCustomeraddress() { return customer_address; }
    public String getCustomermobile() { return customer_mobile; }
    public String getCustomeremail() { return customer_email; }
    public String getOrderDescription(){ return order_description; }
    public String getOTPClosure(){ return otp_closure; }
    public JSONArray getTimeLineData() { return timeline_data; }
    public void setOrderId(String orderid) {
        this.orderid = orderid;
    }
    public void setOrderStatus(String status) {
        this.order_status = status;
    }
    public void setServicetype(String servicetype) { this.servicetype=servicetype; }
    public void setSocietyId(String society_id) { this.society_id=society_id;}
    public void setServiceManId(String serviceman_id) { this.serviceman_id=serviceman_id;}
    public void setServiceManName(String serviceman_name) { this.serviceman_name=serviceman_name;}
    public void setCustomername(String customer_name) { this.customer_name=customer_name;}
    public void setCustomeraddress(String customer_address) { this.customer_address=customer_address;}
    public void setCustomermobile(String customer_mobile) { this.customer_mobile=customer_mobile;}
    public void setCustomeremail(String customer_email) { this.customer_email=customer_email; }
    public void setOrderDescription(String order_description){this.order_description=order_description;}
    public void setOTPClosure(String otp_closure){this.otp_closure=otp_closure;}
    /**
     * Stores the given array itself, so later changes to it appear on the next bind.
     */
    public void setTimeLineData(JSONArray timeline_data) {this.timeline_data=timeline_data;}
}
