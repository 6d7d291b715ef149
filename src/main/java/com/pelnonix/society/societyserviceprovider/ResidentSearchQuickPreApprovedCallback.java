/*
 * Receives the outcome of the pre-approved vendor's HTTP call on OkHttp's worker thread. It closes
 * the progress dialog and posts a failure or response step to the main thread, and that step
 * decides how the vendor's entry is handled. A successful reply first stores its JSON "data"
 * string in m_cctv_picture.
 */
package com.pelnonix.society.societyserviceprovider;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ResidentSearchQuickPreApprovedCallback implements Callback {

    final ResidentSearchQuickVendorTap outer;

    final String vendorName;

    ResidentSearchQuickPreApprovedCallback(final ResidentSearchQuickVendorTap outer, final String vendorName) {
        this.outer = outer;
        this.vendorName = vendorName;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        String.valueOf(e.getMessage());
        outer.outer.progress1.dismiss();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new ResidentSearchQuickPreApprovedFailureStep(this));

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Parsing runs before the dialog is dismissed. A JSONException is only printed,
        // m_cctv_picture stays as it was, and the response step is still posted.
        try {
            JSONObject jsonObject = new JSONObject(response.body().string());
            outer.outer.m_cctv_picture = jsonObject.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        outer.outer.progress1.dismiss();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new ResidentSearchQuickPreApprovedResponseStep(this));

    }
}
