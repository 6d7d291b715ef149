package com.pelnonix.society.societyserviceprovider;

/**
 * One gift handed to a helper, as HelperGiftList parses it from services/helpers/gift/list:
 * who it was given to, what it was, its picture and when it was given.
 */
public class GiftData {
    String givenTo;
    String description;
    String imageUrl;
    String givenOn;

    public GiftData(String givenTo, String description, String imageUrl, String givenOn) {
        this.givenTo = givenTo;
        this.description = description;
        this.imageUrl = imageUrl;
        this.givenOn = givenOn;
    }
}
