/*
 * Creates one shared GateLogsDao on first use and keeps the Context from that first call. Later
 * arguments are ignored.
 */
package com.pelnonix.society.societyserviceprovider.db;

import android.content.Context;

public class GateLogsDaoFactory {
    private static GateLogsDao gateLogsDao;

    public static GateLogsDao getInstance(Context context) {
        if (gateLogsDao == null) {
            gateLogsDao = new GateLogsDao(context);
        }
        return gateLogsDao;
    }
}
