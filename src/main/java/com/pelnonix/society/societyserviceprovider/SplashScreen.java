/*
 * Plays an animated logo, then asks the server for the minimum app version and either blocks with
 * an update dialog or continues to sign-in. Sign-in reads a stored file, soc_sp, from internal
 * storage, pulls mobile, password and role out of bracketed fields, and posts them to a
 * role-specific login endpoint. Both network calls go through AsyncHttpPost with this activity as
 * delegate, and processFinish uses pendingRequest to tell the version reply from the login reply.
 * Depending on the outcome, the activity opens NoNetwork, MainActivity or AuthSuccessDashboard and
 * finishes itself; a rejected login deletes the stored file first.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.jorgecastillo.FillableLoader;
import com.github.jorgecastillo.listener.OnStateChangeListener;

import dmax.dialog.SpotsDialog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnStateChangeListener to follow the logo animation and AsyncResponse to receive
 * replies from AsyncHttpPost.
 */
public class SplashScreen extends AppCompatActivity implements OnStateChangeListener, AsyncResponse {

    /**
     * mobile, password and role are filled by journey from the stored file and reused in
     * processFinish as extras for the dashboard.
     */
    String mobile="";
    String password="";
    String role="";
    /**
     * Created only in journey, so it is still null when the version reply arrives; processFinish
     * checks for that before dismissing.
     */
    private SpotsDialog progress;
    /**
     * Names the request whose reply is awaited: "version" set by checkVersion or "logon" set by
     * journey. processFinish branches on it, and any other value clears the stored sign-in.
     */
    String pendingRequest=null;

    /**
     * Minimum version reported by the server; it stays 0 when the reply cannot be parsed, so any
     * current version then passes the check.
     */
    float latestVersion= 0;

    //////// check version code
    private void showUpdateDialog() {
        // The dialog cannot be cancelled and has only an Update button, so the user cannot get
        // past the splash screen. Update opens this package's store page through the market scheme
        // and dismisses the dialog, but the activity stays where it is and journey is never
        // called.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Download latest update to continue?");

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + "com.pelnonix.society.societyserviceprovider"));
                startActivity(browserIntent);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Returns the versionName from the package info, or null when the lookup fails; processFinish
     * later parses this string as a float, so it must be a plain number such as "1.5".
     */
    String getVersionName()
    {
        String version=null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version=pInfo.versionName;
            int verCode= pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    ////////// check version code

    void checkVersion(String version) {
        // Sends the current version with fixed operating system and device flags; the reply
        // arrives later in processFinish, not here.
        HashMap<String, String> postDataParams = new HashMap<>();
        String url = "https://api.example/" + "service/utility/min/version";
        postDataParams.put("current_version", version);
        postDataParams.put("operating_system", "Android");
        postDataParams.put("is_karyakarta_device", "yes");
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
        asyncHttpPost.delegate = SplashScreen.this;
        asyncHttpPost.execute(url);
        // Set right after the request starts; processFinish reads it to route this reply to the
        // version branch.
        pendingRequest = "version";
    }

    /**
     * Reads the whole soc_sp file and returns the text inside the last mobile[...] field, or ""
     * when there is none. The lazy group stops at the first ']', so a stored value cannot contain
     * ']'. Example: a file holding mobile[111]password[abc]role[sp] gives "111".
     */
    public  String getMobile()
    {
        String formatString= "";;
        Pattern MY_PATTERN = Pattern.compile("mobile\\[(.*?)\\]");
        String finalData=  readInternalStorage(this, "soc_sp");
        Matcher m = MY_PATTERN.matcher(finalData);
        while (m.find()) {
            formatString= m.group(1);
        }
       return formatString;
    }

    /**
     * Same scheme as getMobile, for the password[...] field; each getter reads the file again from
     * storage.
     */
    public  String getPass()
    {
        String formatString= ""; Pattern MY_PATTERN = Pattern.compile("password\\[(.*?)\\]");
        String finalData=  readInternalStorage(this, "soc_sp");
        Matcher m = MY_PATTERN.matcher(finalData);
        while (m.find()) {
            formatString= m.group(1);
        }
        return formatString;
    }

    /**
     * Same scheme, for the role[...] field; journey picks the login endpoint from the exact text
     * returned, such as "sp" or "instructor".
     */
    public  String getRole()
    {
        String formatString= ""; Pattern MY_PATTERN = Pattern.compile("role\\[(.*?)\\]");
        String finalData=  readInternalStorage(this, "soc_sp");
        Matcher m = MY_PATTERN.matcher(finalData);
        while (m.find()) {
            formatString= m.group(1);
        }
        return formatString;
    }

    /**
     * Decides where the app goes once the version check has passed. When offline it opens
     * NoNetwork, and when soc_sp is missing or unreadable it opens MainActivity. Otherwise the
     * stored role decides whether a login is posted or MainActivity opens directly.
     */
    public void journey()
    {
        Intent intent=null;

        if (AppStatus.getInstance(this).isOnline()==false)
            intent = new Intent(this, NoNetwork.class);
        else
        {
            String incomingString=null;
            try {
                // A null result means the file is missing or unreadable, which sends the user to
                // MainActivity to sign in.
                incomingString = readInternalStorage(this, "soc_sp");
            }
            catch(Exception e)
            { incomingString=null; }
            if (incomingString != null) {
                String _s_mobile=  getMobile();
                String _s_password= getPass();
                String _role=getRole();

                mobile=  _s_mobile;
                password=  _s_password;
                role=  _role;

                // The dialog is shown before the role is checked, so the branch that sends no
                // request has to dismiss it itself.
                progress= new SpotsDialog(this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);
                pendingRequest = "logon";
                String url="https://api.example/";

                HashMap<String, String> postDataParams = new HashMap<>();
                // each role logs in at its own endpoint; "accounts" uses the base URL
                if (role.equals("sp")|| role.equals("security_guard")|| role.equals("rwa_support"))
                    url += "service/society/sp/login/";
                else if (role.equals("instructor"))
                    url += "service/society/instructor/login/";
                // For any other role, including "", no request is sent and the app goes to
                // MainActivity.
                if (role.equals("sp")|| role.equals("instructor")|| role.equals("security_guard")
                        || role.equals("rwa_support")|| role.equals("accounts")
                )
                {
                    // Example: a stored role "instructor" posts mobile, password and
                    // role_user=instructor to the instructor login path.
                    postDataParams.put("mobile", mobile);
                    postDataParams.put("password", password);
                    postDataParams.put("role_user", role);
                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                    asyncHttpPost.delegate = SplashScreen.this;
                    asyncHttpPost.execute(url);
                }
                else
                {
                    // No reply will arrive for processFinish to dismiss the dialog, so it is
                    // closed here.
                    progress.dismiss();
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                // the login response is handled in processFinish
                return;
            }
            else
                intent = new Intent(this, MainActivity.class);
        }
        // Reached only in the offline and no-file cases, because the login path has already
        // returned.
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The logo is drawn by FillableLoader from the SVG path string below; the rest of startup
        // waits for its state changes.
        FillableLoader fillableLoader = findViewById(R.id.splashlogo);
        String pelnonixLogo="M 42.17,85.89\n" +
                "           C 40.35,82.65 40.99,70.31 41.00,66.00\n" +
                "             41.03,50.11 50.12,49.41 63.00,45.71\n" +
                "             63.00,45.71 114.00,30.66 114.00,30.66\n" +
                "             122.77,27.92 140.54,22.10 149.00,22.00\n" +
                "             160.94,21.87 166.81,24.68 178.00,27.86\n" +
                "             180.46,28.56 187.96,31.10 189.94,31.02\n" +
                "             195.16,30.80 193.04,25.43 195.85,21.05\n" +
                "             198.81,16.46 203.05,16.06 208.00,16.00\n" +
                "             216.31,15.90 225.53,14.87 228.43,25.00\n" +
                "             230.15,30.99 226.94,37.73 232.23,42.58\n" +
                "             238.98,48.78 256.10,45.94 260.20,59.00\n" +
                "             261.10,61.88 261.00,65.01 261.00,68.00\n" +
                "             261.01,71.58 261.38,81.12 260.26,84.00\n" +
                "             256.61,93.38 244.28,89.64 237.00,88.00\n" +
                "             244.03,95.96 242.00,101.93 242.00,112.00\n" +
                "             242.00,112.00 242.00,158.00 242.00,158.00\n" +
                "             241.98,161.07 242.14,164.23 240.26,166.87\n" +
                "             237.45,170.82 232.43,171.31 228.00,170.70\n" +
                "             228.00,170.70 200.00,163.00 200.00,163.00\n" +
                "             200.00,163.00 190.00,160.00 190.00,160.00\n" +
                "             193.02,165.93 198.01,166.44 204.00,168.14\n" +
                "             204.00,168.14 234.00,177.41 234.00,177.41\n" +
                "             236.47,178.77 238.66,180.59 240.15,183.02\n" +
                "             242.74,187.24 242.07,196.89 242.00,202.00\n" +
                "             241.90,209.15 239.80,213.32 232.00,213.90\n" +
                "             226.85,214.29 214.50,211.21 209.00,209.87\n" +
                "             209.00,209.87 171.00,200.88 171.00,200.88\n" +
                "             161.10,198.54 156.41,199.08 151.00,189.00\n" +
                "             145.23,198.96 141.13,198.48 131.00,200.88\n" +
                "             131.00,200.88 92.00,209.88 92.00,209.88\n" +
                "             86.18,211.26 74.60,214.32 69.00,213.90\n" +
                "             61.20,213.32 59.10,209.15 59.00,202.00\n" +
                "             58.94,197.18 58.20,186.89 60.74,183.04\n" +
                "             63.72,178.50 68.21,177.72 73.00,176.28\n" +
                "             73.00,176.28 97.00,169.14 97.00,169.14\n" +
                "             103.00,167.42 107.97,166.95 111.00,161.00\n" +
                "             111.00,161.00 75.00,171.54 75.00,171.54\n" +
                "             63.96,173.52 59.02,171.76 59.00,160.00\n" +
                "             59.00,160.00 59.00,112.00 59.00,112.00\n" +
                "             59.00,101.93 56.97,95.96 64.00,88.00\n" +
                "             58.10,89.71 45.93,92.57 42.17,85.89 Z\n" +
                "           M 252.00,73.00\n" +
                "           C 252.03,69.39 252.14,64.42 249.91,61.39\n" +
                "             247.80,58.52 243.27,57.69 240.00,56.66\n" +
                "             232.94,54.45 228.37,54.08 223.23,47.98\n" +
                "             215.87,39.28 225.02,26.32 213.00,25.11\n" +
                "             210.63,24.87 206.64,25.07 204.85,26.85\n" +
                "             202.99,28.71 203.29,31.66 202.58,34.00\n" +
                "             201.24,38.47 197.77,41.72 193.00,41.90\n" +
                "             193.00,41.90 152.00,31.33 152.00,31.33\n" +
                "             146.52,30.86 132.06,35.85 126.00,37.58\n" +
                "             126.00,37.58 71.00,53.86 71.00,53.86\n" +
                "             65.99,55.29 53.74,57.66 51.17,62.13\n" +
                "             49.79,64.54 50.00,68.27 50.00,71.00\n" +
                "             49.99,75.15 49.84,76.91 51.00,81.00\n" +
                "             51.00,81.00 119.00,61.28 119.00,61.28\n" +
                "             126.19,59.12 145.45,52.76 152.00,53.33\n" +
                "             158.26,53.87 172.48,58.33 179.00,60.28\n" +
                "             179.00,60.28 219.00,72.02 219.00,72.02\n" +
                "             219.00,72.02 251.00,81.00 251.00,81.00\n" +
                "             251.80,77.72 251.96,76.37 252.00,73.00 Z\n" +
                "           M 141.00,65.00\n" +
                "           C 137.97,65.87 135.74,66.37 133.00,68.00\n" +
                "             141.41,68.00 144.49,66.57 150.00,74.00\n" +
                "             150.00,74.00 152.00,74.00 152.00,74.00\n" +
                "             159.09,64.44 161.00,70.18 169.00,67.00\n" +
                "             155.73,64.96 155.52,60.83 141.00,65.00 Z\n" +
                "           M 184.00,72.00\n" +
                "           C 184.00,72.00 185.00,73.00 185.00,73.00\n" +
                "             185.00,73.00 185.00,72.00 185.00,72.00\n" +
                "             185.00,72.00 184.00,72.00 184.00,72.00 Z\n" +
                "           M 188.00,73.00\n" +
                "           C 188.00,73.00 189.00,74.00 189.00,74.00\n" +
                "             189.00,74.00 189.00,73.00 189.00,73.00\n" +
                "             189.00,73.00 188.00,73.00 188.00,73.00 Z\n" +
                "           M 109.00,74.00\n" +
                "           C 109.00,74.00 110.00,75.00 110.00,75.00\n" +
                "             110.00,75.00 110.00,74.00 110.00,74.00\n" +
                "             110.00,74.00 109.00,74.00 109.00,74.00 Z\n" +
                "           M 195.00,75.00\n" +
                "           C 195.00,75.00 196.00,76.00 196.00,76.00\n" +
                "             196.00,76.00 196.00,75.00 196.00,75.00\n" +
                "             196.00,75.00 195.00,75.00 195.00,75.00 Z\n" +
                "           M 93.00,89.13\n" +
                "           C 88.96,90.14 73.80,93.89 71.23,95.84\n" +
                "             67.56,98.62 68.01,102.90 68.00,107.00\n" +
                "             68.00,107.00 68.00,163.00 68.00,163.00\n" +
                "             68.00,163.00 104.00,152.75 104.00,152.75\n" +
                "             109.23,151.50 115.87,151.04 119.26,156.06\n" +
                "             123.92,162.95 118.28,171.36 112.00,174.73\n" +
                "             112.00,174.73 80.00,184.66 80.00,184.66\n" +
                "             71.90,187.19 68.26,186.59 68.02,195.00\n" +
                "             67.93,198.01 67.39,202.73 71.15,203.65\n" +
                "             74.19,204.39 84.47,201.46 88.00,200.65\n" +
                "             88.00,200.65 124.00,192.37 124.00,192.37\n" +
                "             127.83,191.43 135.86,190.19 138.72,188.00\n" +
                "             142.43,185.16 141.99,180.18 142.00,176.00\n" +
                "             142.00,176.00 142.00,128.00 142.00,128.00\n" +
                "             142.00,125.82 142.37,121.47 140.40,120.06\n" +
                "             138.22,118.50 133.36,120.57 131.00,121.28\n" +
                "             131.00,121.28 107.00,127.82 107.00,127.82\n" +
                "             99.01,128.76 92.67,124.76 94.35,116.00\n" +
                "             96.81,103.09 117.35,100.48 128.00,97.28\n" +
                "             136.43,94.75 141.97,94.45 141.97,84.00\n" +
                "             141.97,81.28 141.63,79.61 141.00,77.00\n" +
                "             141.00,77.00 93.00,89.13 93.00,89.13 Z\n" +
                "           M 160.00,141.00\n" +
                "           C 160.00,141.00 160.00,178.00 160.00,178.00\n" +
                "             160.02,180.93 159.84,184.28 161.74,186.72\n" +
                "             163.97,189.60 168.62,190.28 172.00,191.00\n" +
                "             172.00,191.00 195.00,196.37 195.00,196.37\n" +
                "             195.00,196.37 222.00,202.53 222.00,202.53\n" +
                "             224.68,203.25 229.92,204.98 231.98,202.53\n" +
                "             233.99,199.88 233.05,190.88 231.15,188.39\n" +
                "             229.65,186.44 227.26,185.51 225.00,184.75\n" +
                "             225.00,184.75 188.00,173.16 188.00,173.16\n" +
                "             182.99,170.03 178.82,164.16 180.43,158.00\n" +
                "             182.00,152.05 186.54,150.81 192.00,151.04\n" +
                "             197.89,151.28 212.52,156.30 219.00,158.14\n" +
                "             221.90,158.97 229.73,162.12 231.98,159.39\n" +
                "             233.23,157.86 233.00,153.94 233.00,152.00\n" +
                "             233.00,152.00 233.00,107.00 233.00,107.00\n" +
                "             232.99,102.90 233.44,98.62 229.77,95.84\n" +
                "             226.81,93.60 212.40,90.27 208.00,89.12\n" +
                "             208.00,89.12 161.00,77.00 161.00,77.00\n" +
                "             160.20,80.29 159.85,82.58 160.04,86.00\n" +
                "             160.52,94.34 166.17,95.20 173.00,97.14\n" +
                "             181.63,99.60 196.90,102.59 202.87,109.04\n" +
                "             208.46,115.08 208.76,125.16 200.00,127.57\n" +
                "             194.66,129.04 186.22,125.97 181.00,124.34\n" +
                "             174.70,122.37 167.47,119.91 161.00,119.00\n" +
                "             159.39,125.63 160.00,134.06 160.00,141.00 Z\n" +
                "           M 144.00,101.57\n" +
                "           C 139.77,104.75 125.73,108.06 120.00,109.71\n" +
                "             113.67,111.53 106.18,112.01 104.00,119.00\n" +
                "             113.14,116.01 132.05,109.65 141.00,110.02\n" +
                "             146.53,110.25 147.72,111.82 151.00,116.00\n" +
                "             153.08,114.07 155.32,111.58 158.00,110.60\n" +
                "             162.07,109.10 168.94,110.52 173.00,111.72\n" +
                "             173.00,111.72 197.00,119.00 197.00,119.00\n" +
                "             194.83,112.05 188.19,111.88 182.00,109.98\n" +
                "             168.08,105.69 160.31,106.30 151.00,94.00\n" +
                "             148.84,96.68 146.78,99.49 144.00,101.57 Z";
        fillableLoader.setSvgPath(pelnonixLogo);
        fillableLoader.start();
        // Progress is reported to onStateChange, which starts the version check when the fill
        // completes.
        fillableLoader.setOnStateChangeListener(this);
    }

    @Override
    public void onStateChange(int state) {
        // Only states 2 and 3 are handled; any other state changes nothing.
        switch (state) {
            // finished
            case 3:
                // The version request is made only after the animation completes, so the logo
                // plays in full before any navigation.
                checkVersion(getVersionName());
                break;
            // started filling
            case 2:
                // The logo image and both texts are revealed when filling begins.
                ImageView circle_image = findViewById(R.id.imagelogo);
                circle_image.setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.pelnonix_text2);
                textView.setVisibility(View.VISIBLE);
                TextView pelnonix_title = findViewById(R.id.pelnonix_title);
                pelnonix_title.setVisibility(View.VISIBLE);
                break;
        }
    }

    ///// check version code
    @Override
    public void processFinish(String result) {
        // progress exists only after a login was started, so the version reply reaches this point
        // with it still null.
        if (progress != null)
            progress.dismiss();
        // A null result does nothing, leaving the user on the splash screen.
        if (result != null)
            if (pendingRequest.equals("version")) {
                // On a parse failure only the stack trace is printed, and latestVersion keeps its
                // previous value.
                try {
                    JSONObject jsonObject= new JSONObject(result);
                    JSONObject jsonObject1= jsonObject.getJSONObject("data");
                    String _version= jsonObject1.getString("paramvalue");
                    latestVersion= Float.parseFloat(_version);
                }catch (Exception e)
                { e.printStackTrace();}
                // Both versions are compared as floats. Example: an installed "1.5" against a
                // server value "1.6" gives 1.5 < 1.6 and shows the update dialog, while a server
                // value of "1.5" or lower continues to journey.
                float currentVersion= Float.parseFloat(getVersionName());
                if (currentVersion < latestVersion) {
                    showUpdateDialog();
                }
                else
                    journey();
            }
            else if (pendingRequest.equals("logon"))
            {
                // Login counts as successful when the response has no "error" object. A body that
                // is not JSON opens the sign-in screen and keeps the stored sign-in.
                JSONObject jsonObject=null;
                try {
                    // optJSONObject returns null when "error" is absent or is not an object, so
                    // only a JSON object under "error" counts as a failed login.
                    jsonObject = new JSONObject(result).optJSONObject("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
                Intent intent=null;
                // The dashboard receives the role and mobile read from the file, plus the raw
                // reply as incomingJSON.
                if (jsonObject== null) {
                    // moved to dashboard
                    intent= new Intent(this, AuthSuccessDashboard.class);
                    intent.putExtra("role", role);
                    intent.putExtra("mobile", mobile);
                    intent.putExtra("incomingJSON", result);
                    startActivity(intent);
                }
                else
                {
                    // delete file here
                    deleteFile("soc_sp");
                    // With soc_sp deleted, the next launch finds no stored sign-in and opens
                    // MainActivity directly.
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                // finish runs for both outcomes, so the splash screen is not left in the back
                // stack.
                finish();
            }else
            {
                // delete file here
                deleteFile("soc_sp");
                // Any reply whose pendingRequest is neither "version" nor "logon" also clears the
                // stored sign-in before MainActivity opens.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
    }

    // returns null when the file is missing or cannot be read
    public  String readInternalStorage(Context context, String filename){
        // Reads the file line by line, decoded as UTF-8, and joins the lines with "\n", adding one
        // after the last line as well, so "a\r\nb" comes back as "a\nb\n". A missing file is
        // caught at openFileInput, which leaves fis null and makes the method return null. An
        // IOException while reading also returns null.
        try {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if ( fis != null )
            {
                InputStreamReader isr = new InputStreamReader ( fis, "UTF-8" );
                BufferedReader bufferedReader = new BufferedReader( isr );
                StringBuilder sb = new StringBuilder();
                String line;
                while ( ( line = bufferedReader.readLine() ) != null )
                {
                    sb.append( line ).append( "\n" );
                }
                bufferedReader.close();
                return sb.toString();
            }
        } catch (FileNotFoundException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (IOException e) {
        }
        return null;
    }
}
