/*
 * Android activity that builds a menu of gate, helper, billing and service tasks chosen by role
 * and skill. A tap either opens another screen, runs a location-settings check, or sends a
 * background POST whose reply returns through processFinish. The shared selectedOption and
 * requestType fields tie each request to its reply, and every POST path creates the progress
 * dialog that processFinish later dismisses. The activity also finds a CCTV or ANPR device by
 * probing port 5000 on each host in the ARP table or the Wi-Fi subnet. The probes use one OkHttp
 * client with short timeouts, the address that answers is stored in SharedPreferences, and the
 * stored CCTV address is the target of the barrier commands. Small SharedPreferences readers
 * supply the text switches that decide which items and services appear.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.GetAddressOfResident;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.LiveBarcodeScanningActivity;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.RfidReaderTcpServer;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.RfidTagger;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.VehicleSQLStore;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.VehicleSociety;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.V2UnknownGuestMain;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncResponse lets each AsyncHttpPost started here take this activity as its
 * delegate. processFinish is the method of that interface that receives the reply string, so every
 * request path below assigns the delegate before calling execute.
 */
public class ServiceOptionsDashboard extends AppCompatActivity implements AsyncResponse{
    /**
     * Every path that sends an AsyncHttpPost creates a new SpotsDialog here just before executing.
     * processFinish calls dismiss on whichever instance this field holds, so it must be assigned
     * before any such request is sent.
     */
    private SpotsDialog progress;
    /**
     * Filled once in onCreate according to role and skill. The titles added to it are compared
     * again, as plain strings, in the click handler and in processFinish.
     */
    private List<DashboardData> feedsList;
    /**
     * role, incomingJson, societyName, societyId and spMobile are read from the launching intent
     * in onCreate. Most screens opened from here receive them again as extras.
     */
    String role = null;
    String incomingJson = null;
    String societyName = null;
    String societyId = null;
    String spMobile = null;
    /**
     * cctvConfigured and anprConfigured become true when a probe's reply body matches the expected
     * text, and false on any other reply. The sweep loops read them before launching each probe,
     * the pollers read them to decide whether to show an error, and autoConfigure reads them to
     * choose between re-checking the stored address and sweeping.
     */
    boolean cctvConfigured = false;
    boolean anprConfigured = false;
    /**
     * These are true only while a single re-check of the stored address is pending. A failed call
     * that finds its flag set clears the configured flag and restarts configuration, and because
     * that flag is now false the restart performs a full sweep.
     */
    boolean cctvInProgress = false;
    boolean anprInProgress = false;
    /**
     * "employment" when the BarCodeGeneric scan was started from Helper Employment, and reset to
     * "NA" by Pub-Sub Scan. onActivityResult uses it to handle a returned QR code either as a
     * helper card or as a GTS code.
     */
    String journeyType ="NA";
    /**
     * Tags requests that processFinish handles after all selectedOption branches fail to match.
     * Only "vehicle_list_society" is acted on there. The billing paths set it to "", and the
     * vehicle and sync paths set their own values.
     */
    String requestType = "NA";
    /**
     * Holds the last helper QR code accepted in onActivityResult. processFinish sends it to
     * MaidEmployment together with the slots reply, so it must be saved before
     * sendMaidSlotsRequest is called.
     */
    String maidQrCode = "NA";

    // For New Barrier Module
    FloatingActionButton closeButton = null;
    /**
     * Both floating buttons are wired in setupBarrierButtons to send "open" or "close" through one
     * shared SendCommandToRelay.
     */
    FloatingActionButton openButton = null;
    /**
     * Tapping in_up or in_down sends "entry_up" or "entry_down" through AsyncSecurityUpdateBB to
     * the stored CCTV address.
     */
    ImageView inUpView;
    ImageView inDownView;
    // For New Barrier Module

    JSONObject skillData = null;
    /**
     * Read from data.skill in the incoming JSON, and set to "" for instructors. It decides whether
     * an "sp" user gets the Security menu and is sent as servicetype with the Order Queue request.
     */
    String skill = null;
    /**
     * The last number entered in the GTS consumption dialog. sendGtsUpdate sends a consumption
     * field only when its argument is above 0.
     */
    int consumption = 0;

    /**
     * Holds the title of the last tapped menu item, or "slots" and "skill_list" set by the request
     * helpers. processFinish branches on it, so it must still hold the request's value when the
     * reply arrives. Every path that sends a request sets it first, which is why processFinish can
     * call equals on it directly.
     */
    String selectedOption = null;
    /**
     * Created when RFID Tagger is tapped and used again by saveVehiclesAndOpenTagger. The reply
     * for that request can only be handled after the tap has created the store.
     */
    VehicleSQLStore vehicleStore = null;
    /**
     * Set by sendGtsUpdate. processFinish checks it for "courier" or "Courier" to decide whether a
     * GTS reply opens the success screen.
     */
    String gtsQrCode = null;

    /**
     * Used by the CCTV and ANPR probes. The 200 ms connect and read timeouts make each host that
     * does not answer fail quickly during a sweep. onCreate caps its dispatcher at 50 concurrent
     * calls, and the pollers and cancelCallsForPath read that dispatcher's state.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(200, TimeUnit.MILLISECONDS)
            .readTimeout(200, TimeUnit.MILLISECONDS)
            .writeTimeout(1, TimeUnit.SECONDS)
            .addInterceptor(new LoggingInterceptor())
            .build();

    // Waits for the CCTV scan to finish and reports a failure
    private class ConfigurationStatusRunnable implements Runnable {
        /**
         * When the client has no running calls, or a camera has answered, this shows an error
         * toast only if cctvConfigured is still false. Otherwise it posts itself again one second
         * later. runningCallsCount covers every call on the shared client, including ANPR probes.
         * Example: while any of 255 sweep probes is executing, the check repeats each second; when
         * the last one times out with no success, the toast appears once.
         */
        @Override
        public void run() {
            if(client.dispatcher().runningCallsCount() == 0 || cctvConfigured) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!cctvConfigured) {
                            Toast.makeText(getApplicationContext(),"ERROR: CCTV configuration failed",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                new Handler().postDelayed(this, 1000);
            }
        }
    }
    /**
     * A single instance is reused, so each call to checkConfigurationStatus posts the same
     * runnable. Two overlapping sweeps therefore run two polling chains on it.
     */
    private ConfigurationStatusRunnable mRunnable = new ConfigurationStatusRunnable();

    /**
     * Starts polling 100 ms after a sweep has enqueued its probes. Both CCTV sweeps call it at
     * their end. The re-check path in autoConfigureCctv returns before reaching a sweep, so no
     * poll runs for a single re-check.
     */
    private void checkConfigurationStatus() {
        Handler handler = new Handler();
        handler.postDelayed(mRunnable, 100);
    }

    // Waits for the ANPR scan to finish and reports a failure
    private class ConfigurationNPRStatusRunnable implements Runnable {
        /**
         * ANPR counterpart of the CCTV poller. It repeats each second until the shared client has
         * no running calls or anprConfigured is true, then shows the ANPR error toast only if no
         * device answered.
         */
        @Override
        public void run() {
            if(client.dispatcher().runningCallsCount() == 0 || anprConfigured) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!anprConfigured) {
                            Toast.makeText(getApplicationContext(),"ERROR: ANPR configuration failed",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                new Handler().postDelayed(this, 1000);
            }
        }
    }
    private ConfigurationNPRStatusRunnable mRunnableANPR = new ConfigurationNPRStatusRunnable();

    /**
     * Started 100 ms after an ANPR sweep has enqueued its probes, in the same way as the CCTV
     * poller.
     */
    private void checkANPRConfigurationStatus() {
        Handler handler = new Handler();
        handler.postDelayed(mRunnableANPR, 100);
    }


    /**
     * Returns true only when the site-local address found on the interface named wlan0 equals the
     * fixed address 192.168.43.1. autoConfigure uses the result to choose the ARP-table sweep over
     * the subnet sweep. If several site-local addresses exist, the last one enumerated is the one
     * compared. If enumeration throws, ipAddress stays null and the method returns false.
     */
    public boolean isConnectedToHotspotNetwork() {
        String ipAddress = null;
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                // Only an interface whose display name is exactly wlan0 is examined. Addresses on
                // every other interface are ignored.
                if (networkInterface.getDisplayName().equals("wlan0")) {
                    Enumeration<InetAddress> nias = networkInterface.getInetAddresses();
                    while(nias.hasMoreElements()) {
                        InetAddress ia = nias.nextElement();
                        // isSiteLocalAddress keeps private-range addresses and skips others, such
                        // as loopback or public ones. Each match overwrites ipAddress, so the last
                        // match wins.
                        if (!ia.isSiteLocalAddress()) {
                            continue;
                        } else {
                            ipAddress=ia.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("Constraints","IP Address of the device: "+ipAddress);
        if ("192.168.43.1".equals(ipAddress)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads the kernel ARP table and collects every row whose fourth column looks like a MAC
     * address. It probes each collected IP with AsyncCctvTest, then starts the failure poller.
     * Only hosts already listed in the ARP table are probed, not a whole subnet.
     */
    private void configureCctvOverHotSpotNetwork() {
        BufferedReader br = null;
        String line = null;
        List<CCTVConfig> cctvConfigList = new ArrayList<>();
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = br.readLine()) != null) {
                String[] tokens = line.split(" +");
                if (tokens != null) {
                    String mac = tokens[3];
                    // matches tests the whole string, so a value must be exactly 17 characters
                    // with colons at every third position.
                    if (mac.matches("..:..:..:..:..:..")) {
                        // Basic sanity check
                        CCTVConfig cconfig = new CCTVConfig();
                        String ip = tokens[0];
                        cconfig.setIpAddress(ip);
                        cconfig.setMacAddress(mac);
                        cctvConfigList.add(cconfig);
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure shows a toast. The rows collected before the failure are still
            // probed by the loop below.
            Toast.makeText(getApplicationContext(), "Exception occurred while reading the hotspot clients", Toast.LENGTH_SHORT).show();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each collected IP gets its own asynchronous probe. cctvConfigured is read as each probe
        // is launched, so a success that arrives during the loop stops later launches. Probes that
        // were already enqueued still run.
        for(CCTVConfig cctvConfig: cctvConfigList) {
            try {
                if(!cctvConfigured){
                    new AsyncCctvTest().run(cctvConfig.getIpAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Polling starts after all probes are enqueued. Any error toast is shown only after the
        // probes of this sweep stop running.
        checkConfigurationStatus();
    }

    /**
     * ANPR version of the ARP-table sweep. It uses the same row parsing and MAC check, sends each
     * probe to /anpr through AsyncSecurityANPRCamera, and starts the ANPR poller when done.
     */
    private void configureANPROverHotSpotNetwork() {
        BufferedReader br = null;
        String line = null;
        List<ANPRConfig> anprConfigList = new ArrayList<>();
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = br.readLine()) != null) {
                String[] tokens = line.split(" +");
                if (tokens != null) {
                    String mac = tokens[3];
                    if (mac.matches("..:..:..:..:..:..")) {
                        // Basic sanity check
                        ANPRConfig anprconfig = new ANPRConfig();
                        String ip = tokens[0];
                        anprconfig.setIpAddress(ip);
                        anprconfig.setMacAddress(mac);
                        anprConfigList.add(anprconfig);
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Exception occurred while reading the hotspot clients", Toast.LENGTH_SHORT).show();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for(ANPRConfig anprConfig: anprConfigList) {
            try {
                if(!anprConfigured) {
                    new AsyncSecurityANPRCamera().run(anprConfig.getIpAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        checkANPRConfigurationStatus();
    }

    private void configureCctvOverWifiNetwork() {

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ipString = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

        String ipAddress = intToInetAddress(wifiManager.getDhcpInfo().gateway).getHostAddress();
        Log.d("Constraints","activeNetwork: "+String.valueOf(activeNetwork));
        Log.d("Constraints","ipString: "+String.valueOf(ipAddress));

        // lastIndexOf returns the position of the final dot, and adding 1 keeps that dot in the
        // prefix so the host number can be appended directly.
        String prefix = ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1);
        Log.d("Constraints","prefix: "+String.valueOf(prefix));

        // Because the test is i < 255, host numbers 0 through 254 are generated and .255 is never
        // probed.
        for (int i = 0; i < 255; i++) {
            String testIp = prefix + String.valueOf(i);
            try {
                if(!cctvConfigured){
                    new AsyncCctvTest().run(testIp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        checkConfigurationStatus();
    }

    private void configureANPROverWifiNetwork() {

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ipString = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

        Log.d("Constraints","activeNetwork: "+String.valueOf(activeNetwork));
        Log.d("Constraints","ipString: "+String.valueOf(ipString));

        String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);
        Log.d("Constraints","prefix: "+String.valueOf(prefix));

        for (int i = 0; i < 255; i++) {
            String testIp = prefix + String.valueOf(i);
            try {
                if(!anprConfigured) {
                    new AsyncSecurityANPRCamera().run(testIp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        checkANPRConfigurationStatus();
    }

    /**
     * Converts an int whose lowest byte is the first octet into an InetAddress. Example:
     * 0x0101A8C0 gives the bytes C0, A8, 01, 01, which is 192.168.1.1. getByAddress throws
     * UnknownHostException only for an array of illegal length, and this array always has four
     * bytes, so the AssertionError branch cannot be reached.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    /**
     * ANPR Camera Configuration
     */
    class AsyncSecurityANPRCamera {
        /**
         * Sends one GET to port 5000 path /anpr at the given address on the shared short-timeout
         * client. The callbacks run on an OkHttp thread. A reply body containing "Ok" saves the
         * address under ANPR/ipaddress_anpr, shows a toast on the UI thread and sets
         * anprConfigured.
         */
        public void run(String ipAddress) {

            MediaType mediaType = MediaType.parse("application/json");
            String url = "http://" + ipAddress + ":5000/anpr";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build();

            // enqueue returns at once, which lets a sweep launch all of its probes without
            // waiting. The dispatcher cap from onCreate limits how many execute together.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    // A failed re-check of the stored address falls back to a full scan
                    if (anprInProgress ) {
                        anprConfigured = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                autoConfigureANPR();
                            }
                        });
                    }

                    // The flag is cleared after every failure. Once the fallback sweep has
                    // started, failures of its probes find the flag false and do not restart
                    // configuration again.
                    anprInProgress = false;
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody responseBody = response.body();
                    try {
                        String res = null;
                        if (responseBody != null) {
                            res = responseBody.string();
                        }
                        // Unlike the CCTV probe's exact equals, this accepts any body that
                        // contains "Ok". For example, "Ok\n" passes here but would fail the CCTV
                        // check. A missing body, or one without "Ok", sets anprConfigured to
                        // false.
                        if (res != null && res.contains("Ok")) {
                            SharedPreferences sharedPref = getSharedPreferences("ANPR",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // The saved address is the one autoConfigureANPR re-checks on a later
                            // tap, once anprConfigured is true.
                            editor.putString("ipaddress_anpr", ipAddress);
                            editor.apply();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(),"ANPR configuration successful @" + ipAddress,Toast.LENGTH_SHORT).show();
                                }
                            });
                            anprConfigured = true;
                        } else {
                            anprConfigured = false;
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }



    /**
     * Barrier Control Async Call
     */
    class AsyncSecurityUpdateBB {
        /**
         * This client is separate from the outer one and uses OkHttp's default timeouts. Barrier
         * commands therefore neither count toward the configuration pollers' running-call checks
         * nor match cancelCallsForPath. Each AsyncSecurityUpdateBB instance builds its own client.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();
        /**
         * POSTs {"status": statusToUpdate} to path /barrier_control on port 5000 of the stored
         * CCTV address. Example: tapping in_up sends {"status":"entry_up"}. When no CCTV address
         * has been saved yet, which means no CCTV probe has succeeded, it returns without sending
         * anything.
         */
        public void run(String statusToUpdate) {

            MediaType mediaType = MediaType.parse("application/json");
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("status", statusToUpdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The barrier target is the address saved by a successful CCTV probe, not the ANPR
            // address.
            SharedPreferences sharedPref = getSharedPreferences("CCTV",Context.MODE_PRIVATE);
            String ipAddress = sharedPref.getString("ipaddress",null);
            if (ipAddress == null) {
                return;
            }
            RequestBody body = RequestBody.create(mediaType, parameters.toString());

            String url = "http://" + ipAddress + ":5000/barrier_control";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();

            // Both callbacks only log. A failure prints its stack trace, a reply body goes to
            // standard output, and neither case gives feedback in the UI.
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
                    } catch (Exception e) {}
                }
            });
        }
    }


    /**
     * CCTV Configuration
     */
    class AsyncCctvTest {
        /**
         * Sends one GET to port 5000 path /cctv at the given address on the shared short-timeout
         * client. A body equal to "Ok" saves the address under CCTV/ipaddress, shows a toast and
         * sets cctvConfigured. A failure while cctvInProgress is set falls back to a full sweep.
         */
        public void run(String ipAddress) {

            MediaType mediaType = MediaType.parse("application/json");
            String url = "http://" + ipAddress + ":5000/cctv";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    // A failed re-check of the stored address falls back to a full scan
                    if (cctvInProgress ) {
                        cctvConfigured = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                autoConfigureCctv();
                            }
                        });
                    }

                    // Clearing the flag after every failure means only the first failure of a
                    // pending re-check triggers the fallback. Failures of the sweep probes that
                    // follow do not trigger it again.
                    cctvInProgress = false;
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody responseBody = response.body();
                    try {
                        String res = null;
                        if (responseBody != null) {
                            res = responseBody.string();
                        }
                        // The match is exact: "Ok" passes, while "OK", " Ok" or "Ok\n" fail and
                        // set cctvConfigured to false.
                        if (res != null && res.equals("Ok")) {
                            SharedPreferences sharedPref = getSharedPreferences("CCTV",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // This stored address is read by autoConfigureCctv for its re-check
                            // and by AsyncSecurityUpdateBB for every barrier command.
                            editor.putString("ipaddress", ipAddress);
                            editor.apply();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(),"CCTV configuration successful @" + ipAddress,Toast.LENGTH_SHORT).show();
                                }
                            });
                            cctvConfigured = true;
                        } else {
                            cctvConfigured = false;
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * Auto Configure CCTV Method
     */
    private void autoConfigureCctv() {
        // Entry point for CCTV setup. It first cancels any outstanding /cctv calls so that replies
        // from an earlier run stop arriving. If cctvConfigured is already true in this activity
        // and an address is stored, it re-checks only that address and returns; otherwise it
        // sweeps. Trace: the first tap in a new activity finds the flag false and sweeps. A tap
        // after a success re-checks the stored address with cctvInProgress set, and if that call
        // fails, onFailure clears the flag and calls this method again, which then sweeps.
        // Exceptions are printed and otherwise ignored.
        try {
            // Cancel pending CCTV requests
            cancelCallsForPath("/cctv");

            // Re-check the stored address first, otherwise scan the network
            if (cctvConfigured) {
                SharedPreferences sharedPref = getSharedPreferences("CCTV", Context.MODE_PRIVATE);
                String ipAddress = sharedPref.getString("ipaddress", null);
                if (ipAddress != null) {
                    cctvInProgress = true;
                    new AsyncCctvTest().run(ipAddress);
                    return;
                }
            }
            // The hotspot test decides the sweep type: the ARP table when the device's wlan0
            // address is the fixed hotspot-side address, and otherwise the 255-host subnet around
            // the gateway.
            if (isConnectedToHotspotNetwork()) {
                configureCctvOverHotSpotNetwork();
            } else {
                configureCctvOverWifiNetwork();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Auto Configure ANPR Camera Method
     */
    private void autoConfigureANPR() {
        // ANPR counterpart of autoConfigureCctv. It cancels /anpr calls, re-checks the address
        // stored under ANPR/ipaddress_anpr when anprConfigured is true, and otherwise runs the
        // hotspot or Wi-Fi ANPR sweep.
        try {
            // Cancel pending ANPR requests
            cancelCallsForPath("/anpr");

            // Re-check the stored address first, otherwise scan the network
            if (anprConfigured) {
                SharedPreferences sharedPref = getSharedPreferences("ANPR", Context.MODE_PRIVATE);
                String ipAddress = sharedPref.getString("ipaddress_anpr", null);
                if (ipAddress != null) {
                    anprInProgress = true;
                    new AsyncSecurityANPRCamera().run(ipAddress);
                    return;
                }
            }
            if (isConnectedToHotspotNetwork()) {
                configureANPROverHotSpotNetwork();
            } else {
                configureANPROverWifiNetwork();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels every call on the shared client whose encoded path equals the argument exactly, on
     * any host, whether the call is queued or already executing. Example: "/cctv" matches a
     * request to port 5000 path /cctv at any address but not /anpr. OkHttp reports cancelled calls
     * through their onFailure callbacks.
     */
    private void cancelCallsForPath(String path) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (path.equals(call.request().url().encodedPath())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (path.equals(call.request().url().encodedPath())) {
                call.cancel();
            }
        }
    }

    // trigger the location for Automatic
    private void displayLocationSettingsRequest(Context context) {

        // Builds a one-time GoogleApiClient and asks whether current settings satisfy a
        // high-accuracy location request. The 10 s and 5 s intervals only describe the request
        // being checked. When the settings are satisfied, BackgroundScanIOS is started.
        // setAlwaysShow(true) asks Play services to show the resolution dialog whenever one is
        // needed.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                // The client exists only for this check, so it is disconnected as soon as the
                // result arrives.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("Constraints", "All location settings are satisfied.");
                        // On success the vehicle scanner screen starts with role, society name,
                        // society id and the incoming JSON as extras.
                        Intent intent = new Intent(ServiceOptionsDashboard.this, BackgroundScanIOS.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("incomingJSON",incomingJson);
                        startActivity(intent);
                        break;
                    // The resolution dialog returns with request code 1. In onActivityResult,
                    // RESULT_OK repeats this check, which now succeeds and starts the scanner
                    // screen. Status codes not listed in this switch are ignored.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("Constraints", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(ServiceOptionsDashboard.this, 1);

                        } catch (IntentSender.SendIntentException e) {
                            Log.i("Constraints", "PendingIntent unable to execute request.");

                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("Constraints", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Request code 1 is shared by the location-settings resolution and by the BarCodeGeneric
     * screens started from Pub-Sub Scan and Helper Employment, so the result code tells them
     * apart. RESULT_OK repeats the location check, -2222 carries a scanned "qr_code" extra, and
     * any other code shows the location toast. Other request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Constraints", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        switch (requestCode) {
            case 1:
            {
                if (resultCode == Activity.RESULT_OK) {
                    displayLocationSettingsRequest(this);
                } else {
                    // journeyType tells what the scan was for: "employment" means a helper card,
                    // and any other value means a GTS code from Pub-Sub Scan.
                    if (resultCode == -2222){
                        if (!journeyType.equals("employment")) {
                            String qrCodeScanned = data.getStringExtra("qr_code");
                            // Codes containing "monitor" first ask for a consumption figure
                            // through DCaptureGTSConsumption, and that dialog then calls
                            // sendGtsUpdate. Other codes go straight to sendGtsUpdate with 0,
                            // which leaves consumption out of the request. selectedOption still
                            // holds "Pub-Sub Scan", so processFinish handles the reply in that
                            // branch.
                            if(qrCodeScanned.contains("monitor")) {
                                // GTS Mode
                                new DCaptureGTSConsumption().showDialog(ServiceOptionsDashboard.this, qrCodeScanned);
                            } else {
                                sendGtsUpdate(qrCodeScanned, 0);
                            }
                        } else {
                            String qrCodeScanned = data.getStringExtra("qr_code");
                            // In the employment journey, only codes containing "maid" are
                            // accepted. The code is stored in maidQrCode before the request
                            // because processFinish forwards it to MaidEmployment.
                            if(qrCodeScanned.contains("maid")) {
                                maidQrCode = qrCodeScanned;
                                sendMaidSlotsRequest(qrCodeScanned);
                            } else {
                                Toast.makeText(this, "Invalid QR code scanned", Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else {
                        Toast.makeText(this, "Location needs to be enabled", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the dashboard
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Caps the shared client at 50 concurrent calls, and the remaining probes of a sweep wait
        // in the dispatcher queue. Each probe targets a different host, so OkHttp's per-host limit
        // does not hold them back.
        client.dispatcher().setMaxRequests(50);

        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, because setupBarrierButtons and the
        // listeners below dereference the views it returns.
        setContentView(R.layout.activity_service_options_dashboard);

        closeButton = findViewById(R.id.fab_close);

        openButton = findViewById(R.id.fab_open);


        // This runs after both buttons have been found, because setupBarrierButtons sets listeners
        // on them directly.
        setupBarrierButtons();

        inUpView = findViewById(R.id.in_up);
        inDownView = findViewById(R.id.in_down);

        // The entry barrier images send their command through AsyncSecurityUpdateBB. That method
        // returns silently when no CCTV address has been saved, and any exception is printed.
        inUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new AsyncSecurityUpdateBB().run("entry_up");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        inDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new AsyncSecurityUpdateBB().run("entry_down");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Any extra missing from the intent becomes null. A null role makes role.equals throw
        // inside the try below, and the empty catch at the end swallows it, so no menu is shown.
        Intent intent = getIntent();
        role = intent.getStringExtra("role");
        incomingJson = intent.getStringExtra("incomingJSON");
        societyName = intent.getStringExtra("society_name");
        societyId = intent.getStringExtra("society_id");
        spMobile = intent.getStringExtra("sp_mobile");

        // New Code for Time Service
        String isDHCPEnabled = readsDHCPIP();
        if(isDHCPEnabled.equals("ENABLED")) {
            try {
                if (!readsoverideIPStatus().equals("YES")) {
                    startService(new Intent(this, TimeService.class));
                }
            } catch (Exception ex) {
                Toast.makeText(this, "Time Service cannot be invoked", Toast.LENGTH_SHORT).show();
            }
        }
        // New Code for Time Service


        try {
            // incomingJson must contain a "data" object, and for roles other than instructor that
            // object must contain "skill". Otherwise a JSONException skips the rest of the block
            // and the list gets no adapter.
            skillData = new JSONObject(incomingJson).getJSONObject("data");
            if(role.equals("instructor")) {
                skill = "";
            } else {
                skill = skillData.getString("skill");
            }

            RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
            rv.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            rv.setLayoutManager(llm);

            feedsList = new ArrayList<>();

            // The order of these branches matters. "sp" with skill Security is tested before plain
            // "sp", so a security user never sees Order Queue. A role and skill pair that matches
            // no branch leaves the list empty.
            if (role.equals("instructor")) {
                DashboardData ob1 = new DashboardData("View Batches", R.drawable.group, "");
                feedsList.add(ob1);
                ob1 = new DashboardData("Help & Support", R.drawable.male_telemarketer, "");
                feedsList.add(ob1);
            } else if (role.equals("sp") && (skill.equals("Security"))) {
                // Security users get the short automatic menu only when button_auto is exactly
                // "Automatic". The missing-key value " " and every other value give the full
                // manual gate menu.
                if(readIfAutomatic().equals("Automatic")){
                    DashboardData ob1 = new DashboardData("Automatic Verify Guest/Resident", R.drawable.id_check, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Sync Offline Attendance", R.drawable.profile_male, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Unknown Visitor", R.drawable.unknown_person, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Automatic Vehicle Scanner (Beta)", R.drawable.automatic_car, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Configure ANPR Camera", R.drawable.cctv, societyId);
                    feedsList.add(ob1);
                } else {
                    DashboardData ob1 = new DashboardData("Manual Entry Scan(All)", R.drawable.praying, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Unknown Visitor (Entry)", R.drawable.unknown_person, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Vendor / Delivery Entry", R.drawable.visitor, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Unknown Visitor (Exit)", R.drawable.unknown_person, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Manual Exit Scan(All)", R.drawable.man_greeting, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Pub-Sub Scan", R.drawable.scan, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Search Vehicle", R.drawable.search, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Configure CCTV", R.drawable.video, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Configure ANPR Camera", R.drawable.cctv, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Verify Luggage", R.drawable.scan, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Helper Employment", R.drawable.profile_male, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Sync Offline Attendance", R.drawable.profile_male, societyId);
                    feedsList.add(ob1);
                    // Present Guestlist is added only when ensure_exit is "ENABLED". Its reply
                    // opens PresentGuestList in processFinish.
                    if (readsEnsureExit().equals("ENABLED")) {
                        ob1 = new DashboardData("Present Guestlist", R.drawable.visitor, societyId);
                        feedsList.add(ob1);
                    }
                    ob1 = new DashboardData("More Configuration", R.drawable.checkmark, societyId);
                    feedsList.add(ob1);

                    ob1 = new DashboardData("RFID Tagger", R.drawable.checkmark, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Boom Controller", R.drawable.checkmark, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("RFID Reader TCP Server", R.drawable.checkmark, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Call Police", R.drawable.police_car, societyId);
                    feedsList.add(ob1);
                    ob1 = new DashboardData("Call Ambulance", R.drawable.landline, societyId);
                    feedsList.add(ob1);
                }


            } else if (role.equals("rwa_support") && (skill.equals("RWA Support"))) {
                DashboardData ob1 = new DashboardData("Covid Special (Grocery Distribution)", R.drawable.virus, "");
                feedsList.add(ob1);

                ob1 = new DashboardData("Manage Service", R.drawable.service_handyman, "");
                feedsList.add(ob1);

                ob1 = new DashboardData("Pub-Sub Scan", R.drawable.scan, societyId);
                feedsList.add(ob1);

                ob1 = new DashboardData("Pub Sub Linking(BackEnd)", R.drawable.scan, societyId);
                feedsList.add(ob1);

                // readServicePreferences is read again for each test. The substrings "Notification
                // Management" and "Maid and Vehicle Management" gate these items. With nothing
                // stored it returns " ", which contains neither, so neither group appears.
                if(readServicePreferences().contains("Notification Management")){
                    ob1 = new DashboardData("Send Notification", R.drawable.notification, "");
                    feedsList.add(ob1);
                }


                if(readServicePreferences().contains("Maid and Vehicle Management")) {
                    ob1 = new DashboardData("Add Vehicle (Existing Resident)", R.drawable.automatic_car, societyId);
                    feedsList.add(ob1);

                    ob1 = new DashboardData("Tag Maid (Existing Resident)", R.drawable.id_check, "");
                    feedsList.add(ob1);

                    ob1 = new DashboardData("Add a New Helper", R.drawable.profile_male, "");
                    feedsList.add(ob1);

                    ob1 = new DashboardData("Add Helper Partial Details", R.drawable.add_image, "");
                    feedsList.add(ob1);

                    ob1 = new DashboardData("Upload Helper PV", R.drawable.police_car, "");
                    feedsList.add(ob1);


                }
            } else if (role.equals("accounts")) {
                // Accounts users get the two billing items. Both call the same prefix request and
                // are told apart again in processFinish.
                DashboardData ob1 = new DashboardData("Create Commercial Bill", R.drawable.tap, societyId);
                feedsList.add(ob1);
                    ob1 = new DashboardData("Collect Payment using POS", R.drawable.pos_terminal, societyId);
                    feedsList.add(ob1);
            } else if (role.equals("sp")) {
                DashboardData ob1 = new DashboardData("Order Queue", R.drawable.line, "");
                feedsList.add(ob1);

                ob1 = new DashboardData("Parked Services", R.drawable.assign, "");
                feedsList.add(ob1);

                ob1 = new DashboardData("Pub-Sub Scan", R.drawable.scan, societyId);
                feedsList.add(ob1);

                ob1 = new DashboardData("Help & Support", R.drawable.male_telemarketer, "");
                feedsList.add(ob1);

            }

            // The adapter shows feedsList as it stands after the branches above. A touch listener
            // on the whole RecyclerView delivers taps to the handler below.
            MyDashBoardAdapter adapter = new MyDashBoardAdapter(feedsList);
            rv.setAdapter(adapter);
            rv.addOnItemTouchListener(new RecyclerItemClickListener(ServiceOptionsDashboard.this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // The tapped row's explanation_text is the key. Every title compared below
                    // must match a title added above character for character, including spaces and
                    // parentheses, or the tap falls through to "Unknown Menu Option".
                    TextView textViewStatusHeading = view.findViewById(R.id.explanation_text);
                    selectedOption = textViewStatusHeading.getText().toString();
                    // The vehicle scanner opens only after the location-settings check succeeds,
                    // either at once or after the resolution dialog returns RESULT_OK.
                    if(selectedOption.equals("Automatic Vehicle Scanner (Beta)")) {
                        displayLocationSettingsRequest(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("Create Commercial Bill")) {
                        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String urlPath = "https://backend.example/"+"service/society/payment/get_society_prefix";
                        data.put("society_id", societyId);
                        data.put("mobile",spMobile);
                        // Both billing items post society_id and mobile to the same prefix
                        // endpoint, and POS adds feature=payment. processFinish then passes
                        // feature "payment" or "bill" and the reply's data field as the prefix.
                        requestType = "";
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
                        asyncHttpPost.execute(urlPath);
                    } else if (selectedOption.equals("Collect Payment using POS")) {
                        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String urlPath = "https://backend.example/"+"service/society/payment/get_society_prefix";
                        data.put("society_id", societyId);
                        data.put("mobile",spMobile);
                        data.put("feature","payment");
                        requestType = "";
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
                        asyncHttpPost.execute(urlPath);
                    } else if (selectedOption.equals("Manual Verify Guest/Resident")) {
                        // The scanner opens only after the camera and storage permissions are
                        // granted. If they are refused, nothing happens.
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent = new Intent(ServiceOptionsDashboard.this, CaptureBarcode.class);
                                        intent.putExtra("role", role);
                                        intent.putExtra("society_name", societyName);
                                        intent.putExtra("society_id", societyId);
                                        intent.putExtra("button", "generic");
                                        intent.putExtra("incomingJSON",incomingJson);
                                        startActivity(intent);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("Pub-Sub Scan")) {
                        // journeyType is reset so the scan result is handled as a GTS code. The
                        // request code is 1, the same one the location resolution uses, and
                        // onActivityResult tells them apart by result code.
                        journeyType = "NA";
                        Intent intent = new Intent(ServiceOptionsDashboard.this, BarCodeGeneric.class);
                        startActivityForResult(intent, 1);
                    } else if (selectedOption.equals("Manual Verify Guest/Resident")) {
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent = new Intent(ServiceOptionsDashboard.this, CaptureBarcode.class);
                                        intent.putExtra("role", role);
                                        intent.putExtra("society_name", societyName);
                                        intent.putExtra("society_id", societyId);
                                        intent.putExtra("button", "generic");
                                        intent.putExtra("incomingJSON",incomingJson);
                                        startActivity(intent);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("Automatic Verify Guest/Resident")) {
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent = new Intent(ServiceOptionsDashboard.this, CaptureBarcodeAutoNew.class);
                                        intent.putExtra("role", role);
                                        intent.putExtra("society_name", societyName);
                                        intent.putExtra("society_id", societyId);
                                        intent.putExtra("button", "generic");
                                        intent.putExtra("incomingJSON",incomingJson);

                                        intent.putExtra("AutoFocus", true);
                                        intent.putExtra("UseFlash", false);

                                        startActivity(intent);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("Sync Offline Attendance")) {
                        // Offline Scan Logs Database SQLite
                        OfflineSQLStore offlineStore = new OfflineSQLStore(ServiceOptionsDashboard.this);
                        // Converts each stored offline log into one JSON object. The access status
                        // is sent under the key "access_key". A log that fails conversion is
                        // skipped. Any exception while reading the store is swallowed and nothing
                        // is sent.
                        try {
                            List<OfflineLogs> allLogs = offlineStore.getAllLogs();
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < allLogs.size(); i++) {
                                OfflineLogs ol = allLogs.get(i);

                                String log_key = ol.getLogKey();
                                String scan_type = ol.getScanType();
                                String scan_location = ol.getScanLocation();
                                String access_key = ol.getAccessStatus();
                                String timestamp = ol.getTimestamp();
                                String description1 = ol.getDescription1();
                                String description2 = ol.getDescription2();
                                String description3 = ol.getDescription3();

                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("log_key",log_key);
                                    obj.put("scan_type",scan_type);
                                    obj.put("scan_location", scan_location);
                                    obj.put("access_key", access_key);
                                    obj.put("timestamp", timestamp);
                                    obj.put("description1", description1);
                                    obj.put("description2", description2);
                                    obj.put("description3", description3);
                                    jsonArray.put(obj);
                                } catch (Exception ex) {}
                            }
                            // An empty store sends nothing and shows no progress dialog. For a
                            // non-empty store, a non-null reply later makes processFinish delete
                            // every stored log.
                            if(allLogs.size()>0) {
                                syncOfflineAttendance(jsonArray, ServiceOptionsDashboard.this);
                            }
                        } catch (Exception ex) {
                        }
                        // Offline Scan Logs Database SQLite
                    } else if (selectedOption.equals("Verify Luggage")) {
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent = new Intent(ServiceOptionsDashboard.this, CaptureBarcode.class);
                                        intent.putExtra("role", role);
                                        intent.putExtra("society_name", societyName);
                                        intent.putExtra("button", "luggage");
                                        intent.putExtra("society_id", societyId);
                                        startActivity(intent);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("Helper Employment")) {
                        // journeyType is set before the permission prompt, so whatever the scanner
                        // returns with -2222 is handled as a helper card.
                        journeyType = "employment";
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent = new Intent(ServiceOptionsDashboard.this, BarCodeGeneric.class);
                                        startActivityForResult(intent, 1);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("More Configuration")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, MoreConfiguration.class);
                        startActivity(intent);
                    } else if (selectedOption.equals("Manual Entry Scan(All)")) {
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent;
                                        // camerastyle "new" selects LiveBarcodeScanningActivity.
                                        // Any other value, including the missing-key " ", uses
                                        // CaptureBarcode. writeScanType then saves "Entry", which
                                        // a later Unknown Visitor tap reads to choose its screen.
                                        if(readsCameraStyle().equals("new")) {
                                            intent = new Intent(ServiceOptionsDashboard.this, LiveBarcodeScanningActivity.class);
                                        } else {
                                            intent = new Intent(ServiceOptionsDashboard.this, CaptureBarcode.class);
                                        }
                                        writeScanType("Entry");
                                        intent.putExtra("role", role);
                                        intent.putExtra("society_name", societyName);
                                        intent.putExtra("society_id", societyId);
                                        intent.putExtra("button", "entry_scan");
                                        intent.putExtra("incomingJSON",incomingJson);
                                        startActivity(intent);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    } else if (selectedOption.equals("Manual Exit Scan(All)")) {
                        new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent intent;
                                        if(readsCameraStyle().equals("new")) {
                                            intent = new Intent(ServiceOptionsDashboard.this, LiveBarcodeScanningActivity.class);
                                        } else {
                                            intent = new Intent(ServiceOptionsDashboard.this, CaptureBarcode.class);
                                        }
                                        // Saves "Exit" as the last scan type. The exit screen also
                                        // receives a "type" extra that the entry path does not
                                        // send.
                                        writeScanType("Exit");
                                        intent.putExtra("role", role);
                                        intent.putExtra("society_name", societyName);
                                        intent.putExtra("society_id", societyId);
                                        intent.putExtra("button", "exit_scan");
                                        intent.putExtra("type", "exit_scan");
                                        intent.putExtra("incomingJSON",incomingJson);
                                        startActivity(intent);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {

                                    }
                                })
                                .execute(ServiceOptionsDashboard.this);
                    }  else if (selectedOption.equals("Boom Controller")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, BoomController.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("button", "exit_scan");
                        intent.putExtra("incomingJSON",incomingJson);
                        startActivity(intent);
                    } else if (selectedOption.equals("RFID Reader TCP Server")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, RfidReaderTcpServer.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        startActivity(intent);
                    } else if (selectedOption.equals("RFID Tagger")) {
                        /*Fetch the registered Vehicle List first*/
                        vehicleStore = new VehicleSQLStore(ServiceOptionsDashboard.this);
                        try {
                            // Clears the local vehicle table before fetching, so the store will
                            // hold only the list about to be downloaded. A failure to clear is
                            // ignored. selectedOption "RFID Tagger" matches no branch in
                            // processFinish, so the reply is handled through requestType.
                            vehicleStore.deleteAllVehicles();
                        } catch (Exception ex) {}

                        sendVehicleListRequest(societyId);
                    } else if (selectedOption.equals("Unknown Visitor")) {
                        Intent intent;
                        // The screen depends on the last scan type saved by a manual scan. Before
                        // any manual scan the reader returns " ", which shows the toast and opens
                        // nothing.
                        if(readScanType().equals("Entry")) {
                            intent=new Intent(ServiceOptionsDashboard.this, UnknownVisitorMobile.class);
                            intent.putExtra("role", role);
                            intent.putExtra("society_name", societyName);
                            intent.putExtra("society_id", societyId);
                            intent.putExtra("button", "generic");
                        } else if(readScanType().equals("Exit")) {
                            intent = new Intent(ServiceOptionsDashboard.this, UnknownVisExit.class);
                            intent.putExtra("role", role);
                            intent.putExtra("society_name", societyName);
                            intent.putExtra("society_id", societyId);
                            intent.putExtra("button", "exit_scan");
                            intent.putExtra("location", readsLocationOfScan());
                        } else {
                            Toast.makeText(ServiceOptionsDashboard.this, "You should have not been here...", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(intent);
                    } else if (selectedOption.equals("Send Notification")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, NotificationActivity.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("button", "entry_scan");
                        intent.putExtra("location", readsLocationOfScan());
                        intent.putExtra("scan_type", "Entry");
                        startActivity(intent);
                    } else if (selectedOption.equals("Vendor / Delivery Entry")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, UnknownVisitorNewUI.class);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("location", readsLocationOfScan());
                        intent.putExtra("scan_type", "Entry");
                        startActivity(intent);
                    } else if (selectedOption.equals("Unknown Visitor (Entry)")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, V2UnknownGuestMain.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("button", "entry_scan");
                        intent.putExtra("location", readsLocationOfScan());
                        intent.putExtra("scan_type", "Entry");
                        startActivity(intent);
                    } else if(selectedOption.equals("Search Vehicle")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, SearchVehicle.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("button", "entry_scan");
                        intent.putExtra("location", readsLocationOfScan());
                        intent.putExtra("scan_type", "Entry");
                        startActivity(intent);
                    } else if(selectedOption.equals("Unknown Visitor (Exit)")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, UnknownVisExit.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("button", "exit_scan");
                        intent.putExtra("location", readsLocationOfScan());
                        intent.putExtra("scan_type", "Exit");
                        startActivity(intent);
                    } else if (selectedOption.equals("View Batches")) {
                        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String urlPath = "https://backend.example/"+"service/society/instructor/get_details_of_instructor";
                        data.put("society_id", societyId);
                        data.put("mobile",spMobile);
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
                        asyncHttpPost.execute(urlPath);
                    } else if (selectedOption.equals("Order Queue")) {
                        // Posts society_id, the skill as servicetype and sp_mobile. processFinish
                        // forwards the raw reply to SPOrderQueue as order_details_json.
                        progress= new SpotsDialog(ServiceOptionsDashboard.this,R.style.BallsDialog);
                        progress.show();
                        progress.setMessage("Authenticating....");
                        progress.setCancelable(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String urlPath = "https://backend.example/"+"service/society/order/next";
                        data.put("society_id", societyId);
                        data.put("servicetype", skill);
                        data.put("sp_mobile", spMobile);
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
                        asyncHttpPost.execute(urlPath);
                    } else if (selectedOption.equals("Parked Services")) {
                        progress= new SpotsDialog(ServiceOptionsDashboard.this,R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String urlPath = "https://backend.example/"+"service/society/sp/parked_services";
                        data.put("society_id", societyId);
                        data.put("mobile", spMobile);
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
                        asyncHttpPost.execute(urlPath);
                    } else if (selectedOption.equals("Configure CCTV")) {
                        // CCTV setup runs only when dhcp_ip is "ENABLED" and forcefully_stop_cctv
                        // is not "YES". Every other combination shows the same "Service is
                        // disabled" toast.
                        String isDHCPEnabledTemp = readsDHCPIP();
                        if (isDHCPEnabledTemp.equals("ENABLED")) {
                            if (!readsoverideIPStatus().equals("YES")) {
                                autoConfigureCctv();
                            } else {
                                Toast.makeText(ServiceOptionsDashboard.this, "Service is disabled", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ServiceOptionsDashboard.this, "Service is disabled", Toast.LENGTH_SHORT).show();
                        }
                        // Configure ANPR Camera Click Handler
                    } else if (selectedOption.equals("Configure ANPR Camera")) {
                        // ANPR setup runs only when static_anpr is "ENABLED". It does not depend
                        // on the DHCP switch.
                        if (readsStaticANPR().equals("ENABLED")) {
                            autoConfigureANPR();

                        } else {
                            Toast.makeText(ServiceOptionsDashboard.this, "Service is disabled", Toast.LENGTH_SHORT).show();
                        }
                    } else if (selectedOption.equals("Present Guestlist")) {
                        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String urlPath = "https://backend.example/"+"services/current/guest/list";
                        data.put("society_id", societyId);
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
                        asyncHttpPost.execute(urlPath);
                    } else if (selectedOption.equals("Add Vehicle (Existing Resident)")) {
                        // ValidateUserAsResident serves both resident journeys. The "journey"
                        // extra, add_vehicle or tag_maid, tells it which one to run.
                        Intent intent = new Intent(ServiceOptionsDashboard.this, ValidateUserAsResident.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("journey", "add_vehicle");
                        startActivity(intent);
                    } else if (selectedOption.equals("Tag Maid (Existing Resident)")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, ValidateUserAsResident.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("journey", "tag_maid");
                        startActivity(intent);
                    } else if (selectedOption.equals("Add a New Helper")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, FetchCardNo.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("incomingJSON",incomingJson);
                        startActivity(intent);
                    } else if (selectedOption.equals("Add Helper Partial Details")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, PartialRegistration.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        startActivity(intent);
                    } else if (selectedOption.equals("Upload Helper PV")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, FetchMaidDetailsByCardNo.class);
                        intent.putExtra("role", role);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        startActivity(intent);
                    } else if (selectedOption.equals("Help & Support")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceOptionsDashboard.this);
                        builder.setMessage("Are you sure you want to reach Acme Helpdesk?");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ACTION_CALL needs CALL_PHONE. When that permission is
                                        // not granted, Yes returns without calling and without
                                        // asking for it. The Police and Ambulance dialogs below
                                        // follow the same rule.
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:09000000000"));
                                        if (ContextCompat.checkSelfPermission(ServiceOptionsDashboard.this,
                                                Manifest.permission.CALL_PHONE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                        startActivity(intent);
                                    }
                                });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (selectedOption.equals("Call Police")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceOptionsDashboard.this);
                        builder.setMessage("Are you sure you want to call Police?");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:100"));
                                        if (ContextCompat.checkSelfPermission(ServiceOptionsDashboard.this,
                                                Manifest.permission.CALL_PHONE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                        startActivity(intent);
                                    }
                                });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (selectedOption.equals("Call Ambulance")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceOptionsDashboard.this);
                        builder.setMessage("Are you sure you want to call Ambulance?");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:108"));
                                        if (ContextCompat.checkSelfPermission(ServiceOptionsDashboard.this,
                                                Manifest.permission.CALL_PHONE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                        startActivity(intent);
                                    }
                                });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else if (selectedOption.equals("Covid Special (Grocery Distribution)")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, ManageDistribution.class);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        startActivity(intent);
                    } else if (selectedOption.equals("Pub Sub Linking(BackEnd)")) {
                        Intent intent = new Intent(ServiceOptionsDashboard.this, GetAddressOfResident.class);
                        intent.putExtra("society_name", societyName);
                        intent.putExtra("society_id", societyId);
                        startActivity(intent);
                    } else if (selectedOption.equals("Manage Service")){
                        String servicePreferenceFetch = readServicePreferences();
                        // A value of exactly " " means no service preferences are stored. In that
                        // case the skill list is fetched with selectedOption "skill_list", and its
                        // reply opens ServicePreferenceFetch. Otherwise the stored string goes to
                        // ManageService.
                        if(servicePreferenceFetch.equals(" ")) {
                            sendSkillListRequest();
                        } else {
                            Intent intent = new Intent(ServiceOptionsDashboard.this, ManageService.class);
                            intent.putExtra("role", role);
                            intent.putExtra("society_name", societyName);
                            intent.putExtra("society_id", societyId);
                            intent.putExtra("service_preference",servicePreferenceFetch);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(ServiceOptionsDashboard.this, "Unknown Menu Option", Toast.LENGTH_SHORT).show();
                    }
                }
            }));
        } catch (Exception ex) {
        }
    }

    /**
     * Handle Close Barrier Calls
     */
    private void closeBarrier(SendCommandToRelay sendCommandToRelay, View view) {
        // close
        sendCommandToRelay.OpenBarrier(ServiceOptionsDashboard.this, "close");
    }

    /**
     * Handle Open Barrier Calls
     */
    private void openBarrier(SendCommandToRelay sendCommandToRelay, View view) {
        // open
        sendCommandToRelay.OpenBarrier(ServiceOptionsDashboard.this, "open");
    }

    /**
     * One SendCommandToRelay instance is shared by both buttons. This must run after the buttons
     * are found, because setOnClickListener dereferences them.
     */
    void setupBarrierButtons() {
        SendCommandToRelay sendCommandToRelay = new SendCommandToRelay();

        // Open or Close Barrier Commands
        closeButton.setOnClickListener(view -> closeBarrier(sendCommandToRelay, view));
        openButton.setOnClickListener(view -> openBarrier(sendCommandToRelay, view));
    }

    /**
     * Sets selectedOption to "slots" so that processFinish sends the reply and maidQrCode to
     * MaidEmployment. It is called from onActivityResult after a code containing "maid" has been
     * accepted.
     */
    void sendMaidSlotsRequest(String qrCode) {

        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/"+"service/society/maid/slots";
        data.put("society_id",societyId);
        data.put("society_name",societyName);
        data.put("maid_qr_code", qrCode);
        data.put("role",role);

        selectedOption="slots";

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
        asyncHttpPost.execute(urlPath);
    }

    /**
     * Fetch the skill list from the server
     */
    void sendSkillListRequest() {
        // Setting selectedOption to "skill_list" overrides the tapped "Manage Service" title, so
        // processFinish opens ServicePreferenceFetch with the reply.
        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/"+"service/society/admin/skill/list";
        data.put("society_id", societyId);
        selectedOption="skill_list";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
        asyncHttpPost.execute(urlPath);
    }

    /**
     * Fetch the Vehicle List by SocietyId
     */
    void sendVehicleListRequest(String societyId) {
        // Tags the request with requestType "vehicle_list_society" before execute, so the reply
        // reaches saveVehiclesAndOpenTagger through processFinish's final else branch.
        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/"+"service/resident/vehicle/list";
        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        data.put("society_id", societyId);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
        requestType = "vehicle_list_society";
        asyncHttpPost.execute(urlPath);
    }

    /**
     * Store the fetched vehicles locally and open the RFID Tagger
     */
    void saveVehiclesAndOpenTagger(String output) {
        // Reads the reply's "data" array. Only a non-empty array is added to vehicleStore and
        // opens RfidTagger. An empty array or an unparsable reply does nothing, with no message.
        // vehicleStore must already exist from the RFID Tagger tap.
        try {
            JSONArray vehicles = new JSONObject(output).getJSONArray("data");
            if (vehicles.length() > 0) {
                vehicleStore.addVehicleList(vehicles);
                Intent intent = new Intent(this, RfidTagger.class);
                intent.putExtra("society_name", societyName);
                intent.putExtra("society_id", societyId);
                startActivity(intent);
            }
        } catch (Exception ex) {}
    }

    // write scan type
    public void writeScanType(String type) {
        // Stores "Entry" or "Exit" in the scan_type preferences. apply writes asynchronously, but
        // later reads in this process already see the new value.
        SharedPreferences sharedPref = getSharedPreferences("scan_type",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("scan_type", type);
        editor.apply();
    }

    /**
     * Like every reader below, this returns the stored value, or a single space when the key is
     * missing, and never null, so callers call equals on the result directly. Example: before any
     * manual scan this returns " ", which is neither "Entry" nor "Exit".
     */
    public String readScanType() {
        SharedPreferences sharedPref = getSharedPreferences("scan_type",Context.MODE_PRIVATE);
        String scanType = null;
        if(sharedPref.getString("scan_type",null)!=null) {
            scanType = sharedPref.getString("scan_type", " ");
        } else {
            scanType = " ";
        }
        return scanType;
    }

    // if automatic or manual
    public String readIfAutomatic() {
        // Returns "Automatic" only if that exact value was stored. Any other result, including "
        // ", makes onCreate build the manual Security menu.
        SharedPreferences sharedPref = getSharedPreferences("button_auto",Context.MODE_PRIVATE);
        String buttonAuto = null;
        if(sharedPref.getString("button_auto",null)!=null) {
            buttonAuto = sharedPref.getString("button_auto", " ");
        } else {
            buttonAuto = " ";
        }
        return buttonAuto;
    }
    // if automatic or manual


    // automatic ensure exit
    public String readsEnsureExit() {
        // onCreate adds Present Guestlist only when this returns "ENABLED".
        SharedPreferences sharedPref = getSharedPreferences("ensure_exit",Context.MODE_PRIVATE);
        String ensureExit = null;
        if(sharedPref.getString("ensure_exit",null)!=null) {
            ensureExit = sharedPref.getString("ensure_exit", " ");
        } else {
            ensureExit = " ";
        }

        return ensureExit;
    }
    // automatic ensure exit

    public String readsoverideIPStatus() {
        // "YES" here stops the time service in onCreate and makes Configure CCTV show "Service is
        // disabled".
        SharedPreferences sharedPref = getSharedPreferences("forcefully_stop_cctv",Context.MODE_PRIVATE);
        String overideIPStatus = null;
        if(sharedPref.getString("forcefully_stop_cctv",null)!=null) {
            overideIPStatus = sharedPref.getString("forcefully_stop_cctv", " ");
        } else {
            overideIPStatus = " ";
        }
        return overideIPStatus;
    }

    // Location Of Scan
    public String readsLocationOfScan() {
        // The result is passed as the "location" extra to the visitor, notification and vehicle
        // search screens, and is " " when nothing is stored.
        SharedPreferences sharedPref = getSharedPreferences("location_of_scan",Context.MODE_PRIVATE);
        String locationOfScan = null;
        if(sharedPref.getString("location_of_scan",null)!=null) {
            locationOfScan = sharedPref.getString("location_of_scan", " ");
        } else {
            locationOfScan = " ";
        }
        return locationOfScan;
    }
    // Location Of Scan

    // if DHCP IP is Enabled
    public String readsDHCPIP() {
        // "ENABLED" is required both for starting the time service and for running CCTV setup.
        SharedPreferences sharedPref = getSharedPreferences("dhcp_ip",Context.MODE_PRIVATE);
        String dhcpIp = null;
        if(sharedPref.getString("dhcp_ip",null)!=null) {
            dhcpIp = sharedPref.getString("dhcp_ip", " ");
        } else {
            dhcpIp = " ";
        }
        return dhcpIp;
    }
    // if DHCP IP is Enabled

    // selected society
    public String readsSelectedSocietyId() {
        // Offline attendance sync sends this stored society id rather than the societyId that came
        // with the intent.
        SharedPreferences sharedPref = getSharedPreferences("selected_society_id",Context.MODE_PRIVATE);
        String selectedSocietyId = null;
        if(sharedPref.getString("selected_society_id",null)!=null) {
            selectedSocietyId = sharedPref.getString("selected_society_id", " ");
        } else {
            selectedSocietyId = " ";
        }

        return selectedSocietyId;
    }

    /**
     * Returns the stored preference string, or " " when the key is missing. Callers either look
     * for substrings in it to build the menu or compare it with " " to decide whether Manage
     * Service must first fetch the skill list.
     */
    public String readServicePreferences() {
        SharedPreferences sharedPref = getSharedPreferences("service_preference",Context.MODE_PRIVATE);
        String servicePreferences = null;
        if(sharedPref.getString("service_preference",null)!=null) {
            servicePreferences = sharedPref.getString("service_preference", "NA");
        } else {
            servicePreferences = " ";
        }

        return servicePreferences;
    }

    // camera style logic
    public String readsCameraStyle() {
        // Only "new" selects the live barcode scanner for manual entry and exit scans.
        SharedPreferences sharedPref = getSharedPreferences("camerastyle",Context.MODE_PRIVATE);
        String camerastyle = null;
        if(sharedPref.getString("camerastyle",null)!=null) {
            camerastyle = sharedPref.getString("camerastyle", " ");
        } else {
            camerastyle = " ";
        }
        return camerastyle;
    }
    // camera style logic

    // ANPR Static Configuration
    public String readsStaticANPR() {
        // Only "ENABLED" lets Configure ANPR Camera start a search.
        SharedPreferences sharedPref = getSharedPreferences("static_anpr",Context.MODE_PRIVATE);
        String staticANPR = null;
        if(sharedPref.getString("static_anpr",null)!=null) {
            staticANPR = sharedPref.getString("static_anpr", " ");
        } else {
            staticANPR = " ";
        }
        return staticANPR;
    }
    // ANPR Static Configuration

    // Offline Attendance
    void syncOfflineAttendance(JSONArray jsonArray, Context context) {
        // Sends the logs as one JSON array string in the "array" field. requestType is set to
        // "sync_offline", but processFinish chooses its branch by selectedOption "Sync Offline
        // Attendance".
        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/"+"service/maids/entry/sync";
        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        data.put("array",jsonArray.toString());
        data.put("society_id",readsSelectedSocietyId());

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
        requestType = "sync_offline";
        asyncHttpPost.execute(urlPath);
    }
    // Offline Attendance


    // Processing the response data from Server for their respective requests made
    @Override
    public void processFinish(String output) {

        // Dismisses the dialog created by the request, then branches on selectedOption, falling
        // back to requestType. A null output is treated as a failed request. Every path that
        // executes an AsyncHttpPost sets progress first, so dismiss always has a dialog to close.
        Intent intent = null;
        progress.dismiss();
        if(output != null) {
            // The first comparisons call equals on the literal, and the later ones call it on
            // selectedOption, which every request path sets before executing.
            if("Pub-Sub Scan".equals(selectedOption)) {
                // Only GTS codes containing "courier" or "Courier" open GTSSuccessScreen. Other
                // successful GTS replies return without any UI change.
                if(gtsQrCode.contains("courier") || gtsQrCode.contains("Courier")) {
                    intent = new Intent(this, GTSSuccessScreen.class);
                    intent.putExtra("society_name", societyName);
                    intent.putExtra("society_id", societyId);
                    intent.putExtra("output",output);
                    startActivity(intent);
                } else {
                    return;
                }
            } else if ("Sync Offline Attendance".equals(selectedOption)) {
                // Every stored offline log is deleted after any non-null reply, whatever that
                // reply contains.
                OfflineSQLStore offlineSQLStore = new OfflineSQLStore(this);
                offlineSQLStore.deleteAllLog();
            } else if ("Collect Payment using POS".equals(selectedOption) || "Create Commercial Bill".equals(selectedOption) ) {
                intent = new Intent(this, SearchBillDetails.class);
                intent.putExtra("society_name", societyName);
                intent.putExtra("society_id", societyId);
                // The same screen serves both billing items. The feature extra is "payment" for
                // POS and "bill" otherwise, and prefix is the reply's data string, or null if the
                // reply cannot be parsed.
                intent.putExtra("feature", "Collect Payment using POS".equals(selectedOption)?"payment": "bill");
                String prefixExtracted = null;
                try {
                    prefixExtracted = (String) new JSONObject(output).getString("data");
                } catch (Exception ex) {}
                intent.putExtra("prefix", prefixExtracted);
                startActivity(intent);
            } else if ("Order Queue".equals(selectedOption)) {
                intent = new Intent(this, SPOrderQueue.class);
                intent.putExtra("role", role);
                intent.putExtra("society_name", societyName);
                intent.putExtra("skill", skill);
                intent.putExtra("society_id", societyId);
                intent.putExtra("instructor_details_json",incomingJson);
                intent.putExtra("order_details_json",output);
                intent.putExtra("sp_mobile",spMobile);
                startActivity(intent);
            } else if ("Parked Services".equals(selectedOption)) {
                intent = new Intent(this, HandymanOrders.class);
                intent.putExtra("role", role);
                intent.putExtra("society_name", societyName);
                intent.putExtra("society_id", societyId);
                intent.putExtra("incomingData", output);
                startActivity(intent);
            } else if("View Batches".equals(selectedOption)) {
                intent = new Intent(this, BatchesList.class);
                intent.putExtra("role", role);
                intent.putExtra("society_name", societyName);
                intent.putExtra("society_id", societyId);
                intent.putExtra("incomingJSON",output);
                startActivity(intent);
            } else if (selectedOption.equals("skill_list")) {
                intent = new Intent(this, ServicePreferenceFetch.class);
                intent.putExtra("role", role);
                intent.putExtra("society_name", societyName);
                intent.putExtra("society_id", societyId);
                intent.putExtra("incomingData",output);
                startActivity(intent);
            } else if (selectedOption.equals("Present Guestlist")) {
                intent = new Intent(this, PresentGuestList.class);
                intent.putExtra("society_name", societyName);
                intent.putExtra("society_id", societyId);
                intent.putExtra("incomingData", output);
                startActivity(intent);
            } else if(selectedOption.equals("slots")) {

                intent = new Intent(this, MaidEmployment.class);
                intent.putExtra("role",role);
                intent.putExtra("society_name",societyName);
                intent.putExtra("society_id",societyId);
                intent.putExtra("qr_code",maidQrCode);
                intent.putExtra("output",output);
                startActivity(intent);
            } else {
                // Requests whose selectedOption matches no branch above land here. Only the RFID
                // Tagger vehicle list, tagged "vehicle_list_society", is handled.
                if(requestType.equals("vehicle_list_society")) {
                    saveVehiclesAndOpenTagger(output);
                }
            }
        } else {
            // A null output means the request failed. GTS and POS failures show a toast, and every
            // other failure opens the NoData screen.
            if(selectedOption.equals("Pub-Sub Scan")){
                Toast.makeText(this, "Error occurred while updating the details about pub sub error", Toast.LENGTH_SHORT).show();
            } else if(selectedOption.equals("Collect Payment using POS")) {
                Toast.makeText(this, "Please check if your society is configured to collect payments", Toast.LENGTH_SHORT).show();
            } else {
                intent = new Intent(this, NoData.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Records the QR code in gtsQrCode before sending, because processFinish reads it to decide on
     * the success screen. consumption is sent only when above 0. Example: a monitor code with 12
     * entered sends consumption "12", while a plain code called with 0 sends no consumption field.
     */
    void sendGtsUpdate(String qrCode, int consumption) {
        progress= new SpotsDialog(ServiceOptionsDashboard.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/"+"service/society/update_gts";
        data.put("society_id", societyId);
        data.put("mobile", spMobile);
        data.put("society_name", societyName);
        data.put("gts_qr_code", qrCode);
        gtsQrCode = qrCode;
        data.put("role",role);
        if (consumption > 0) {
            data.put("consumption",String.valueOf(consumption));
        }
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = (AsyncResponse) ServiceOptionsDashboard.this;
        asyncHttpPost.execute(urlPath);
    }

    /**
     * Dialog that asks for a numeric consumption before a GTS code containing "monitor" is sent.
     * It stores the entered number in the consumption field and then calls sendGtsUpdate.
     */
    public class DCaptureGTSConsumption {
        /**
         * The dialog cannot be cancelled, so it closes only through the update area. Tapping that
         * area with empty text only shows a toast and leaves the dialog open.
         */
        public void showDialog(Activity activity, String qrCode) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_gts_consumption);
            dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            dialog.show();

            final EditText consumptionCode = (EditText) dialog.findViewById(R.id.consumption_code);

            LinearLayout layoutUpdate= (LinearLayout) dialog.findViewById(R.id.layout_update_consumption_details);

            layoutUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The dialog is dismissed before the text is parsed. Non-numeric text such
                        // as "12a" makes parseInt throw, the empty catch swallows it, and the
                        // dialog closes with no request sent. A value like "-5" parses and is
                        // passed on, but sendGtsUpdate leaves the consumption field out because it
                        // is not above 0.
                        if(consumptionCode.getText().toString().isEmpty() || consumptionCode.getText().toString().isEmpty()) {
                            Toast.makeText(activity, "Consumption cannot be empty", Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            consumption = Integer.parseInt(consumptionCode.getText().toString());
                            sendGtsUpdate(qrCode,consumption);
                        }
                    } catch (Exception ex) {}
                }
            });
        }
    }

}
