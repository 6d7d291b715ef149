package com.pelnonix.society.societyserviceprovider.VisitorManagement;

/**
 * One resident added to a visit: name, address and email as picked from the resident store, and
 * the icon shown on the row's delete button.
 */
public class V4ResidentData {
    String name;
    String address;
    String email;
    int imageResource;

    V4ResidentData(String name, String address, String email, int imageResource) {
        this.name = name;
        this.address = address;
        this.email = email;
        this.imageResource = imageResource;
    }
}
