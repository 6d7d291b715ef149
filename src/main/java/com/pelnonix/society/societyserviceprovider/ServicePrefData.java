/*
 * Holds one service name together with a selected flag, which list code reads and toggles through
 * the getter and setter.
 */
package com.pelnonix.society.societyserviceprovider;

import java.util.List;

public class ServicePrefData {

    String name;
    boolean selected;
    private List<ServicePrefData> servprefDataToPopulate;


    /**
     * Both values are fixed when the object is created, but the selected flag can change later.
     */
    ServicePrefData(String incomingServiceName, boolean incomingBoolean) {
        this.name = incomingServiceName;
        this.selected = incomingBoolean;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selectionInput) {
        this.selected = selectionInput;
    }
}
