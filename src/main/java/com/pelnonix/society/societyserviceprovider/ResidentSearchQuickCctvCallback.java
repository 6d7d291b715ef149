/*
 * Receives the outcome of an asynchronous HTTP call on OkHttp's worker thread. It closes the
 * progress dialog and hands off to the main thread, where a step hides the keyboard and sends the
 * visitor alert for vendorName. A successful reply first stores its JSON "data" string in
 * m_cctv_picture.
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

class ResidentSearchQuickCctvCallback implements Callback {

    final ResidentSearchQuickVendorTap outer;

    final String vendorName;

    ResidentSearchQuickCctvCallback(final ResidentSearchQuickVendorTap outer, final String vendorName) {
        this.outer = outer;
        this.vendorName = vendorName;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // A failed dismiss is ignored, so the follow-up step is still posted.
        try
        {
            outer.outer.progress1.dismiss();
        }catch (Exception x){}
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new ResidentSearchQuickCctvFailureStep(this, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try
        {
            outer.outer.progress1.dismiss();
        }catch (Exception x){}
        try {
            // A body that is not JSON, or that lacks a "data" key, only prints the JSONException
            // and leaves m_cctv_picture as it was.
            JSONObject jsonObject = new JSONObject(response.body().string());
            outer.outer.m_cctv_picture = jsonObject.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new ResidentSearchQuickCctvResponseStep(this));

    }
}
