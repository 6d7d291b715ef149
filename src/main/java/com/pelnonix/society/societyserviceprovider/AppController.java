/*
 * Keeps the running Application reachable through getInstance, set when onCreate runs, and one
 * Context shared by all callers through setContext and getContext.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Application;
import android.content.Context;

public class AppController extends Application {

    private static AppController instance;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Static, so every instance returns whichever context was set last.
     */
    private static Context contextIns;

    public Context getContext() {
        return contextIns;
    }

    public void setContext(Context contextIns) {
        AppController.contextIns = contextIns;
    }
}
