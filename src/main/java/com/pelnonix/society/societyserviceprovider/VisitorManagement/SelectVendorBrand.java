/*
 * Lets the user choose a delivery or service vendor, either by tapping a tile or by checking a
 * radio option. Both paths set the brand field to a fixed vendor string and call openNextScreen,
 * which saves it under "vms_brand" in preferences, starts ResidentSearchQuickest and closes this
 * screen. readsBrand reads the saved value back.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.R;

public class SelectVendorBrand extends AppCompatActivity {
    /**
     * Vendor string for the current pick; null until a tile or a radio option sets it.
     */
    String brand = null ;

    /**
     * Each select method stores its vendor string and leaves the screen at once; the View argument
     * is not used.
     */
    private void selectFlipkart(View v) {
        brand = "Flipkart";
        openNextScreen();
    }

    private void selectDominos(View v) {
        brand = "Dominos";
        openNextScreen();
    }
    private void selectSwiggy(View v) {
        brand = "Swiggy";
        openNextScreen();
    }
    private void selectZomato(View v) {
        brand = "Zomato";
        openNextScreen();
    }
    private void selectBigBasket(View v) {
        brand = "Big_Basket";
        openNextScreen();
    }
    private void selectGrofers(View v) {
        brand = "Grofers";
        openNextScreen();
    }
    private void selectBlueDart(View v) {
        brand = "Blue_Dart";
        openNextScreen();
    }
    private void selectFoodPanda(View v) {
        brand = "Food_Panda";
        openNextScreen();
    }
    private void selectMilkBasket(View v) {
        brand = "Milk_Basket";
        openNextScreen();
    }
    /**
     * The "none" tile maps to "Unlisted_Vendor", so a vendor that has no tile still gets a value.
     */
    private void selectUnlistedVendor(View v) {
        brand = "Unlisted_Vendor";
        openNextScreen();
    }

    private void selectDtdc(View v) {
        brand = "DTDC";
        openNextScreen();
    }
    private void selectDelhivery(View v) {
        brand = "Delhivery";
        openNextScreen();
    }
    private void selectNykaa(View v) {
        brand = "Nykaa";
        openNextScreen();
    }
    private void selectUberEats(View v) {
        brand = "Uber Eats";
        openNextScreen();
    }

    private void selectChemists(View v) {
        brand = "Chemists";
        openNextScreen();
    }
    private void selectUrbanclap(View v) {
        brand = "Urbanclap";
        openNextScreen();
    }
    private void selectDunzo(View v) {
        brand = "Dunzo";
        openNextScreen();
    }

    private void selectAirtel(View v) {
        brand = "Airtel";
        openNextScreen();
    }

    private void selectAmazon(View v) {
        brand = "Amazon";
        openNextScreen();
    }

    /**
     * Writes the brand before starting the next activity so the choice is already in preferences
     * when that screen opens; apply updates the in-memory preferences at once and writes to disk
     * in the background.
     */
    void openNextScreen() {
        Intent intent = new Intent(this, ResidentSearchQuickest.class);
        writeBrand(brand);
        startActivity(intent);
        // finish removes this picker from the back stack, so pressing Back on the next screen does
        // not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_select_vendor_brand);

        // Each tile is a LinearLayout from activity_select_vendor_brand; if an id is absent from
        // that layout, findViewById returns null and the setOnClickListener call below throws.
        LinearLayout lloutAmazon = (LinearLayout)findViewById(R.id.llout_amazon);
        LinearLayout lloutFlipkart = (LinearLayout)findViewById(R.id.llout_flipkart);
        LinearLayout lloutDominos = (LinearLayout)findViewById(R.id.llout_dominos);
        LinearLayout lloutSwiggy = (LinearLayout)findViewById(R.id.llout_swiggy);
        LinearLayout lloutZomato = (LinearLayout)findViewById(R.id.llout_zomato);
        LinearLayout lloutBigBasket = (LinearLayout)findViewById(R.id.llout_bigbasket);
        LinearLayout lloutGrofers = (LinearLayout)findViewById(R.id.llout_grofers);
        LinearLayout lloutMilkBasket = (LinearLayout)findViewById(R.id.llout_milkbasket);
        LinearLayout lloutNone = (LinearLayout)findViewById(R.id.llout_none);

        LinearLayout lloutBlueDart = (LinearLayout)findViewById(R.id.llout_blue_dart);
        LinearLayout lloutFoodPanda = (LinearLayout)findViewById(R.id.llout_foodpanda);
        LinearLayout lloutAirtel = (LinearLayout)findViewById(R.id.llout_airtel);

        LinearLayout lloutDtdc = (LinearLayout)findViewById(R.id.llout_dtdc);
        LinearLayout lloutDelhivery = (LinearLayout)findViewById(R.id.llout_delhivery);
        LinearLayout lloutNykaa = (LinearLayout)findViewById(R.id.llout_nykaa);
        LinearLayout lloutUberEats = (LinearLayout)findViewById(R.id.llout_uber_eats);

        LinearLayout lloutChemist = (LinearLayout)findViewById(R.id.llout_chemist);
        LinearLayout lloutUrbanclap = (LinearLayout)findViewById(R.id.llout_urbanclap);
        LinearLayout lloutDunzo = (LinearLayout)findViewById(R.id.llout_dunzo);

        // Each lambda only forwards to its select method, so pointing a tile at another vendor
        // means changing the method it calls here.
        lloutBlueDart.setOnClickListener(v -> selectBlueDart(v));
        lloutFoodPanda.setOnClickListener(v -> selectFoodPanda(v));
        lloutAirtel.setOnClickListener(v -> selectAirtel(v));

        lloutAmazon.setOnClickListener(v -> selectAmazon(v));
        lloutFlipkart.setOnClickListener(v -> selectFlipkart(v));
        lloutDominos.setOnClickListener(v -> selectDominos(v));

        lloutSwiggy.setOnClickListener(v -> selectSwiggy(v));
        lloutZomato.setOnClickListener(v -> selectZomato(v));
        lloutBigBasket.setOnClickListener(v -> selectBigBasket(v));
        lloutGrofers.setOnClickListener(v -> selectGrofers(v));
        lloutMilkBasket.setOnClickListener(v -> selectMilkBasket(v));
        lloutNone.setOnClickListener(v -> selectUnlistedVendor(v));

        lloutDtdc.setOnClickListener(v -> selectDtdc(v));
        lloutDelhivery.setOnClickListener(v -> selectDelhivery(v));
        lloutNykaa.setOnClickListener(v -> selectNykaa(v));
        lloutUberEats.setOnClickListener(v -> selectUberEats(v));

        lloutChemist.setOnClickListener(v -> selectChemists(v));
        lloutUrbanclap.setOnClickListener(v -> selectUrbanclap(v));
        lloutDunzo.setOnClickListener(v -> selectDunzo(v));
    }

    /**
     * Public with a single View parameter, the form Android needs for a handler named in a
     * layout's onClick attribute. Maps the clicked radio id to a vendor string and then opens the
     * next screen.
     */
    public void onRadioOptionClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        TextInputLayout radioGroup = (TextInputLayout) findViewById(R.id.radio_layout);

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.airtel:
                // The brand is replaced only when the option is checked; otherwise it keeps its
                // earlier value, which openNextScreen below still passes on.
                if (checked)
                    brand = "Airtel";
                break;
            case R.id.amazon:
                if (checked)
                    brand = "Amazon";
                break;
            case R.id.bigbasket:
                if (checked)
                    brand = "Big_Basket";
                break;
            case R.id.blue_dart:
                if (checked)
                    brand = "Blue_Dart";
                break;
            case R.id.chemist:
                // This option stores "Local Chemist", not the "Chemists" string that the chemist
                // tile stores.
                if (checked)
                    brand = "Local Chemist";
                break;
            case R.id.delhivery:
                if (checked)
                    brand = "Delhivery";
                break;
            case R.id.dominos:
                if (checked)
                    brand = "Dominos";
                break;
            case R.id.dtdc:
                if (checked)
                    brand = "DTDC";
                break;
            case R.id.dunzo:
                if (checked)
                    brand = "Dunzo";
                break;
            case R.id.flipkart:
                if (checked)
                    brand = "Flipkart";
                break;
            case R.id.foodpanda:
                if (checked)
                    brand = "Food_Panda";
                break;
            case R.id.grofers:
                if (checked)
                    brand = "Grofers";
                break;
            case R.id.milkbasket:
                if (checked)
                    brand = "Milk_Basket";
                break;
            case R.id.none:
                if (checked)
                    brand = "Unlisted_Vendor";
                break;
            case R.id.nykaa:
                if (checked)
                    brand = "Nykaa";
                break;
            case R.id.swiggy:
                if (checked)
                    brand = "Swiggy";
                break;
            case R.id.uber_eats:
                if (checked)
                    brand = "Uber Eats";
                break;
            case R.id.urbanclap:
                if (checked)
                    brand = "Urbanclap";
                break;
            case R.id.zomato:
                if (checked)
                    brand = "Zomato";
                break;

            // An id not listed here returns without saving anything or leaving the screen.
            default:
                return;
        }

        // Reached for every listed id, checked or not, so even an unchecking click moves on to the
        // next screen.
        openNextScreen();
    }

    /**
     * Returns the saved vendor string, or a single space when none has been saved; the preferences
     * file and the key are both named "vms_brand".
     */
    public String readsBrand() {
        SharedPreferences pref_brand = getSharedPreferences("vms_brand", 0);
        String s;
        if(pref_brand.getString("vms_brand", null) != null){
            s = pref_brand.getString("vms_brand", " ");
        }
        else{
            s = " ";
        }
        return s;
    }

    /**
     * Stores brand under "vms_brand", replacing any earlier choice; in this class it is called
     * only from openNextScreen.
     */
    public void writeBrand(String brand) {
        SharedPreferences pref_brand = getSharedPreferences("vms_brand", 0);
        SharedPreferences.Editor editor = pref_brand.edit();
        editor.putString("vms_brand", brand);

        editor.apply();
    }
}
