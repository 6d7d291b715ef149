/*
 * Describes one dashboard tile by title, icon resource and code string.
 */
package com.pelnonix.society.societyserviceprovider;

import java.util.ArrayList;
import java.util.List;

public class DashboardData {
    String title;
    int iconResId;
    String code;

    DashboardData(String t, int ir, String o) {
        title = t;
        iconResId = ir;
        code = o;
    }

    private List<DashboardData> dashboardDataToPopulate;

    /**
     * Builds three tiles into the private list, all with the same profile_male icon.
     */
    private void initializeData(){
        dashboardDataToPopulate = new ArrayList<>();
        dashboardDataToPopulate.add(new DashboardData("My Orders", R.drawable.profile_male, "Aewde2344"));
        dashboardDataToPopulate.add(new DashboardData("My Timetable", R.drawable.profile_male, "Ae34343r"));
        dashboardDataToPopulate.add(new DashboardData("Contact Support", R.drawable.profile_male, "Me43frfr"));
    }


}
