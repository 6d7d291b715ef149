/*
 * Creates one shared ResidentDao on first use and keeps the Context from that first call. Later
 * arguments are ignored.
 */
package com.pelnonix.society.societyserviceprovider.db;

import android.content.Context;

public class ResidentDaoFactory {
    private static ResidentDao residentDao = null;

    public static ResidentDao getInstance(Context context) {
        if (residentDao == null) {
            residentDao = new ResidentDao(context);
        }
        return residentDao;
    }

}
