/*
 * Asks a camera controller on the local network to take a photo for a guest. takePictures stores
 * the caller's context first, because readsDHCPIP reads preferences through that field. It then
 * sends a JSON POST only when the "dhcp_ip" preference is "ENABLED" and a "CCTV" IP address has
 * been saved. The call is queued on OkHttp, and its outcome is only printed.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPictureViaController {
    private final OkHttpClient client;
    /**
     * Null until takePictures runs, so readsDHCPIP must not be called before takePictures has set
     * it.
     */
    Context context = null;

    /**
     * Returns the stored "dhcp_ip" value, or a single space when nothing is stored, so the caller
     * can compare the result without a null check.
     */
    public String readsDHCPIP()  {
        SharedPreferences preferences = context.getSharedPreferences("dhcp_ip",
                Context.MODE_PRIVATE);
        String name = preferences.getString("dhcp_ip", null);
        return (name != null) ? preferences.getString("dhcp_ip", " ") : " ";
    }


    public SendPictureViaController() {
        // Connecting and reading are each limited to 3000 ms, so an unreachable controller fails
        // quickly through onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
    }

    public void takePictures(Context currentContext, String emailAddress, String photoUUID) {
        context = currentContext;
        String ipAddress = null;
        // Any stored value other than "ENABLED", including an absent one, skips the request
        // completely.
        if( readsDHCPIP().equals("ENABLED") ) {
            SharedPreferences sharedPreferences = currentContext.getSharedPreferences("CCTV", Context.MODE_PRIVATE);
            ipAddress = sharedPreferences.getString("ipaddress", null);
            final MediaType JSON
                    = MediaType.parse("application/json");
            MediaType mediaType = JSON;
            List<String> list = new ArrayList();
            list.add(emailAddress);
            JSONObject jsonObject = new JSONObject();
            try {
                // The email is sent as the toString of a one-element list, which wraps it in
                // square brackets.
                jsonObject.put("email",list.toString());
                jsonObject.put("scan_type","unknown_guest");
                jsonObject.put("photo_uuid", photoUUID);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With no saved controller address the request is dropped without notice.
            if (ipAddress != null) {
                RequestBody body = RequestBody.create(mediaType, jsonObject.toString());
                // The controller is reached over plain HTTP on port 5000 at the path /capture of
                // the saved host.
                String url = "http://" + ipAddress + ":5000/capture";
                final Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();
                // enqueue returns at once and runs the callbacks on an OkHttp background thread,
                // so they must not touch views.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        ResponseBody responseBody = response.body();
                        try {
                            System.out.println(responseBody.string());
                        } catch (Exception e) {

                        }
                    }
                });

            }
        }
    }
}
