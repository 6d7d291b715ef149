package com.pelnonix.society.societyserviceprovider;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TimeService extends Service implements AsyncGetResponse {
    /**
     * 600,000 ms, used as the period of the fixed-rate schedule in onCreate.
     */
    public static final long NOTIFY_INTERVAL = 10 * 60 * 1000; // 10 minutes

    /**
     * A Handler built without a looper argument binds to the thread that constructs the service,
     * so runnables posted from the Timer run there and not on the Timer's own thread.
     */
    private Handler mHandler = new Handler();
    // timer handling
    private Timer mTimer = null;

    /**
     * One client serves every probe; the 200 ms connect and read timeouts make a probe to an
     * address with nothing listening fail quickly, which keeps a scan of up to 255 hosts short.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(200, TimeUnit.MILLISECONDS)
            .readTimeout(200, TimeUnit.MILLISECONDS)
            .writeTimeout(1, TimeUnit.SECONDS)
            .addInterceptor(new LoggingInterceptor())
            .build();

    /**
     * Set by the timer task just before HttpGetRequest runs; processReceive writes this same value
     * back when the recheck succeeds.
     */
    String cctvIpAddress = null;
    /**
     * This is set true only by a probe's "Ok" reply and is reset when the saved address fails its
     * check. While true, both scan loops send no further probes.
     */
    boolean cctvConfigured = false;

    /**
     * Takes candidate hosts from /proc/net/arp, the kernel's table of neighbours seen on the
     * device's interfaces, and probes each one.
     */
    private void configureCctvOverHotSpotNetwork(){

        List<CCTVConfig> cctvConfigList = new ArrayList<>();
        BufferedReader br = null;
        String line;

        try {
            br = new BufferedReader(new FileReader(
                    "/proc/net/arp"));
            while ((line = br.readLine()) != null) {
                // Fields are split on runs of spaces, field 0 being the IP and field 3 the
                // hardware address; lines whose field 3 is not six colon-separated pairs, such as
                // the column header, are skipped, and a line with fewer than four fields throws,
                // which ends reading with the entries gathered so far.
                String[] splitted = line.split(" +");
                if (splitted != null) {
                    String macAddress = splitted[3];
                    if (macAddress.matches("..:..:..:..:..:..")) {
                        CCTVConfig cctvConfig = new CCTVConfig();
                        cctvConfig.setIpAddress(splitted[0]);
                        cctvConfig.setMacAddress(macAddress);
                        cctvConfigList.add(cctvConfig);
                    }
                }
            }

        } catch (Exception e) {

        } finally {
            // Runs whether reading finished or failed; a failed close is ignored.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        // Probes are enqueued, not awaited, so cctvConfigured turns true only when a reply arrives
        // on a callback thread and then stops only the probes not yet sent.
        for(CCTVConfig cctvConfig : cctvConfigList){
            //check the IP address of cctv system
            try {
                if(cctvConfigured == false){
                    AsyncCctvTest cctvTest = new AsyncCctvTest();
                    cctvTest.run(cctvConfig.getIpAddress());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //to test cctv from mobile wifi network
    private void configureCctvOverWifiNetwork(){
        // The active network info is fetched only to be logged; the scan range comes from the DHCP
        // gateway.
        ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        // DhcpInfo holds the gateway as an int with the first octet in the lowest byte.
        InetAddress inetAddress = intToInetAddress(wm.getDhcpInfo().gateway);
        String ipString = inetAddress.getHostAddress();

        Log.d("Constraints", "activeNetwork: "+activeNetwork);
        Log.d("Constraints", "ipString: "+ipString);

        String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);
        Log.d("Constraints", "prefix: "+prefix);
        for (int i = 0; i < 255; i++) {
            String testIp = prefix + String.valueOf(i);

            //check the IP address of cctv system
            try {
                if(cctvConfigured == false){
                    AsyncCctvTest cctvTest = new AsyncCctvTest();
                    cctvTest.run(testIp);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the int lowest byte first: 0x0101A8C0 gives bytes C0, A8, 01, 01, that is 192.168.1.1.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        // Four bytes is a legal IPv4 length, so getByAddress is not expected to throw; the
        // AssertionError marks that case.
        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    public boolean isConnectedToHotspotNetwork() {
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if(intf.getDisplayName().equals("wlan0") ) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress.isSiteLocalAddress()) {
                            ipAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Constraints", "IP Address of the device: "+ipAddress);
        if(ipAddress == null)
            return false;

        return ipAddress.equals("192.168.43.1");
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The first run has zero delay, so a check or scan begins as soon as the service is created.
     */
    @Override
    public void onCreate() {
        // cancel if already existed
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            // recreate new
            mTimer = new Timer();
        }
        // schedule task
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so nothing new is posted, then runnables already queued on
        // mHandler are dropped.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class AsyncCctvTest {
        public void run(final String ipAddress) {
            MediaType.parse("application/json");
            String baseUrl = "http://"+ipAddress+":5000/cctv";
            Request request = new Request.Builder()
                    .url(baseUrl)
                    .addHeader("Content-Type","application/json")
                    .get()
                    .build();

            // A timeout, refused connection or other I/O failure only logs, leaving cctvConfigured
            // and the saved address unchanged.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("test", "nothing");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody responseBody = response.body();
                    try {
                        String s = null;
                        if (responseBody != null) {
                            s = responseBody.string();
                        }
                        // Only a body of exactly "Ok" counts, e.g. an HTTP error page is ignored;
                        // commit writes the preference before the callback returns.
                        if (s != null && s.equals("Ok")) {
                            cctvConfigured = true;
                            //save the IP address in shared preferences
                            SharedPreferences sharedPreferences = getSharedPreferences("CCTV", 0); // 0 - for private mode
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("ipaddress", ipAddress);
                            editor.commit();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Gets the result of rechecking the saved address; on any output other than "Ok", null
     * included, it clears cctvConfigured and scans, choosing the network the same way the timer
     * task does.
     */
    @Override
    public void processReceive(String output) {
        if(output != null && output.equals("Ok")) {

            //save it in preferences

            SharedPreferences sharedPreferences = getSharedPreferences("CCTV", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("ipaddress", cctvIpAddress);
            editor.commit();
        }else {
            cctvConfigured = false;
            boolean isConnectedHost = isConnectedToHotspotNetwork();
            if(isConnectedHost){
                //do Network scan to identify the CCTV Ip Address
                configureCctvOverHotSpotNetwork();
            }else{
                configureCctvOverWifiNetwork();
            }
        }
    }

    /**
     * Periodically checks the saved CCTV address or scans the network for it.
     */
    class TimeDisplayTimerTask extends TimerTask {

        /**
         * Runs on the Timer's thread and only posts; the body runs on mHandler's thread.
         */
        @Override
        public void run() {
            // run on another thread
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences sharedPreferences = getSharedPreferences("CCTV", 0); // 0 - for private mode
                    // A saved address skips scanning entirely; only a failed recheck in
                    // processReceive leads to a new scan.
                    cctvIpAddress = sharedPreferences.getString("ipaddress", null);
                    if(cctvIpAddress != null){
                        String url = "http://"+cctvIpAddress+":5000/cctv";
                        HttpGetRequest getRequest = new HttpGetRequest();
                        getRequest.delegate = TimeService.this;
                        getRequest.execute(url);
                    }else{
                        boolean isConnectedHost = isConnectedToHotspotNetwork();
                        if(isConnectedHost){
                            //do Network scan to identify the CCTV Ip Address
                            configureCctvOverHotSpotNetwork();
                        }else{
                            configureCctvOverWifiNetwork();
                        }
                    }
                }
            });
        }

    }
}
