/*
 * Holds one order row for CovidOrders: customer contact details, a multi-line item list, a
 * display-ready order date and the delivery coordinates, all as strings. CovidOrders fills every
 * field through the eight-argument constructor, and its adapter handlers read them back through
 * the getters.
 */
package com.pelnonix.society.societyserviceprovider;

public class CovidOrderData {
	private String customer_name;
	private String customer_address;
	private String customer_mobile;
	private String customer_email;
	/**
	 * Holds the whole "Items:" text built by CovidOrders, one item per line.
	 */
	private String order_description;
	private String order_date;
	/**
	 * Empty when the order came without coordinates.
	 */
	private String latitude;
	/**
	 * Spelled longtitude but returned by getLongitude. Latitude and longitude have no setters, so
	 * only the constructor sets them.
	 */
	private String longtitude;

	/**
	 * Leaves every field null.
	 */
	public CovidOrderData() {

	}

    public CovidOrderData(String customername, String customeraddress, String customermobile, String customeremail, String orderdescription, String orderdate, String latitude, String longitude) {
        this.customer_name = customername;
        this.customer_address = customeraddress;
        this.customer_mobile = customermobile;
        this.customer_email = customeremail;
        this.order_description = orderdescription;
        this.order_date = orderdate;
        this.latitude = latitude;
        this.longtitude = longitude;

    }

    public String getCustomeraddress() {
        return customer_address;
    }

    public String getCustomeremail() {
		return customer_email;
	}
    public String getCustomermobile() {
        return customer_mobile;
    }

    public String getCustomername() {
        return customer_name;
    }
    public String getLatitude() {
        return latitude;
    }
    public String getLongitude() {
        return longtitude;
    }

    public String getOrderDate() {
        return order_date;
    }

	public String getOrderDescription() {
		return order_description;
	}

	
    public void setCustomeraddress(String customeraddress) {
        this.customer_address = customeraddress;
    }


	public void setCustomeremail(String customeremail) {
		this.customer_email = customeremail;
	}

	public void setCustomermobile(String customermobile) {
        this.customer_mobile = customermobile;
    }
    public void setCustomername(String customername) {
        this.customer_name = customername;
    }
	public void setOrderDate(String orderdate) {
        this.order_date = orderdate;
    }

	public void setOrderDescription(String orderdescription) {
        this.order_description = orderdescription;
    }


}
