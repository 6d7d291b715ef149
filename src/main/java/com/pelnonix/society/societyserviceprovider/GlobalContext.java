package com.pelnonix.society.societyserviceprovider;

import android.app.Application;
import android.content.Context;

public class GlobalContext extends Application {

    /**
     * Static, so every instance returns whichever context was set last.
     */
    private static Context contextIns;

    public Context getContext() {
        return contextIns;
    }

    public void setContext(Context contextIns) {
        GlobalContext.contextIns = contextIns;
    }
}
