/*
 * Lets the user phone a resident by tapping one of up to two cards, then hands the visit to
 * UnkVisitFinalResult. onCreate reads the resident's numbers and visit details from the starting
 * intent and orders the cards by the preferred_contact_resident extra. A tap goes through
 * callFromCard, which requires CALL_PHONE, dials the number matching the card's label, opens the
 * result screen with the same extras and finishes this one. The back key does nothing here, and
 * two listener classes can record a permission outcome in a shared boolean array.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

public class UnkCallResident extends AppCompatActivity {
    CardView card1;
    CardView card2;
    String residentLandline;
    String residentMobile;

    TextView preference1Text;
    TextView preference2Text;
    ImageView preference1Image;
    ImageView preference2Image;
    String preferredContact;
    String visitId;
    String customerEmail;
    String societyId;

    /**
     * Opens the system details page for this app, where the permission can be granted; a null
     * activity does nothing, and NO_HISTORY with EXCLUDE_FROM_RECENTS keep that page out of the
     * back stack and the recent-apps list once it is left.
     */
    public static void startInstalledAppDetailsActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    void callLandline(){
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+residentLandline));
        startCallIntent(intent);
        // This runs straight after startCallIntent returns; callFromCard calls this only once the
        // permission is granted.
        openVisitFinalResult();
        // Finishing removes this screen, so going back from the result screen does not return to
        // the call choice.
        finish();
    }

    void callMobile(){
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+residentMobile));
        startCallIntent(intent);
        openVisitFinalResult();
        finish();
    }

    /**
     * setFlags replaces any flags already on the intent with NEW_TASK alone. The call starts only
     * from the granted listener; on refusal a short toast is shown and nothing is dialled, while
     * the callers still go on to open the result screen.
     */
    void startCallIntent(final Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Permissive.Request(Manifest.permission.CALL_PHONE)
                .whenPermissionsGranted(new PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        startActivity(intent);
                    }
                })
                .whenPermissionsRefused(new PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] permissions) {
                        Toast.makeText(UnkCallResident.this,"Allow GateDesk to use phone call",Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(UnkCallResident.this);
    }


    /**
     * A card's tap. The permission is checked first, so the call is placed before the result
     * screen opens; without it the guard is sent to the settings page to grant it.
     */
    void callFromCard(TextView preferenceText){
        if (isPermissionGranted()) {
            // The label set in onCreate picks the number: exactly "Call Landline" dials
            // residentLandline, and any other label dials residentMobile.
            if(preferenceText.getText().toString().equals("Call Landline")){
                callLandline();
            }else{
                callMobile();
            }
        } else {
            Toast.makeText(UnkCallResident.this, "Please allow call permission", Toast.LENGTH_SHORT).show();
            startInstalledAppDetailsActivity(UnkCallResident.this);
        }
    }

    /**
     * Forwards the six values this screen received, under the same extra keys, so the result
     * screen carries the same visit context.
     */
    void openVisitFinalResult(){
        Intent intent = new Intent(this,UnkVisitFinalResult.class);
        intent.putExtra("resident_landline",residentLandline);
        intent.putExtra("resident_mobile",residentMobile);
        intent.putExtra("preferred_contact_resident",preferredContact);
        intent.putExtra("visit_id",visitId);
        intent.putExtra("customer_email",customerEmail);
        intent.putExtra("society_id",societyId);
        startActivity(intent);
    }

    /**
     * On API 23 and up this is the runtime check; below that the permission is granted at install,
     * so true is returned.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }


    /**
     * With an empty body the back key leaves this screen open.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unk_call_resident);

        card1 = (CardView)findViewById(R.id.card_1_preference);
        card2 = (CardView)findViewById(R.id.card_2_preference);
        preference1Text = (TextView)findViewById(R.id.preference_1_text);
        preference2Text = (TextView)findViewById(R.id.preference_2_text);
        preference1Image = (ImageView)findViewById(R.id.preference_1_image);
        preference2Image = (ImageView)findViewById(R.id.preference_2_image);

        // Extras absent from the intent read as null; preferred_contact_resident is read further
        // down, after the click listeners are set.
        Intent intent = getIntent();
        residentLandline = intent.getStringExtra("resident_landline");
        residentMobile = intent.getStringExtra("resident_mobile");
        visitId = intent.getStringExtra("visit_id");
        customerEmail = intent.getStringExtra("customer_email");
        societyId = intent.getStringExtra("society_id");

        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFromCard(preference1Text);
            }
        });

        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFromCard(preference2Text);
            }
        });

        preferredContact = intent.getStringExtra("preferred_contact_resident");
        // Three cases: "NA" shows one card, for the mobile; "Landline" puts the landline first and
        // the mobile second; any other value, e.g. "Mobile", puts the mobile first and the
        // landline second. preferredContact must not be null, since equals is called on it.
        if (preferredContact.equals("NA")) {
            card2.setVisibility(View.GONE);
            preference1Text.setText("Call Mobile");
            preference1Image.setImageResource(R.drawable.phone_number);
        }else if(!preferredContact.equals("Landline")){
            card2.setVisibility(View.VISIBLE);
            preference1Text.setText("Call Mobile");
            preference1Image.setImageResource(R.drawable.phone_number);
            preference2Text.setText("Call Landline");
            preference2Image.setImageResource(R.drawable.landline);
        }else{
            card2.setVisibility(View.VISIBLE);
            preference1Text.setText("Call Landline");
            preference1Image.setImageResource(R.drawable.landline);
            preference2Text.setText("Call Mobile");
            preference2Image.setImageResource(R.drawable.phone_number);
        }
    }

    /**
     * Returns the saved scan location, or a single space when none is saved; the second
     * getString's default is never reached, because the value was just seen to be non-null.
     */
    public String readsLocationOfScan() {
        SharedPreferences sharedPreferences = getSharedPreferences("location_of_scan", 0); // 0 - for private mode
        String strtext;
        if(sharedPreferences.getString("location_of_scan",null)!=null){
            strtext=sharedPreferences.getString("location_of_scan"," ");
        }
        else{
            strtext=" ";
        }
        return strtext;
    }

    public String readsSelectedSocietyName() {
        SharedPreferences sharedPreferences = getSharedPreferences("selected_society_name", 0); // 0 - for private mode
        String strtext;
        if(sharedPreferences.getString("selected_society_name",null)!=null){
            strtext=sharedPreferences.getString("selected_society_name"," ");
        }
        else{
            strtext=" ";
        }
        return strtext;
    }

    /**
     * Writes false into element 0 of grantedFlag, which must be assigned before the callback
     * fires; a caller sharing one array with a PermissionGrantedFlag reads the outcome from that
     * slot.
     */
    static class PermissionRefusedFlag implements PermissionsRefusedListener {
        boolean[] grantedFlag;

        @Override
        public void onPermissionsRefused(String[] permissions) {
            this.grantedFlag[0] = false;
        }
    }

    /**
     * Writes true into the same slot that PermissionRefusedFlag clears.
     */
    static class PermissionGrantedFlag implements PermissionsGrantedListener {
        boolean[] grantedFlag;

        @Override
        public void onPermissionsGranted(String[] permissions) {
            this.grantedFlag[0] = true;
        }
    }
}
