package com.pelnonix.society.societyserviceprovider;

/**
 * One line of the grocery demand summary: an item and the total quantity ordered of it.
 */
public class CovidSummaryData {
    private String item_name;
    private int quantity;

    public CovidSummaryData(String itemname, int quantity) {
        this.item_name = itemname;
        this.quantity = quantity;
    }

    public String getItemName() {
        return item_name;
    }

    public int getQuantity() {
        return quantity;
    }
}
