/*
 * Shows gifts from the "gift_data" extra in a vertical list. onCreate first loads the society and
 * customer details from shared preferences through the reads* helpers. It then parses the
 * {"data":[...]} array into GiftData items for a GiftAdapter. The adapter is set only when at
 * least one item was parsed, so bad or empty data leaves the list blank.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelperGiftList extends AppCompatActivity {

    /**
     * Stays null when the extra is missing or the JSON fails before the "data" array is read; the
     * adapter check below relies on that.
     */
    private List<GiftData> feedsList;
    private SpotsDialog progress;
    private String society_id="";
    private String society_name="";
    private String customer_name="";
    private String customer_email="";
    private String customer_mobile="";
    private String customer_address="";
    private String whichOp="";

    private boolean isEmpty(EditText etText) {
        // True for an empty field and for one holding only whitespace.
        return etText.getText().toString().trim().length() <= 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_gift_list);

        RecyclerView rv = (RecyclerView)findViewById(R.id.rv);
        Intent intent=getIntent();
        // Each reader returns a single space, not null, when its preference is unset.
        society_id=readsCurrentSocietyId();
        society_name=readsSocietyName();
        customer_name=readsCustomerName();
        customer_email=readsCustomerEmail();
        customer_mobile=readsCustomerMobile();
        customer_address=readsCustomerAddress();
        String incomingData=intent.getStringExtra("gift_data");
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(llm);
        if(incomingData!=null){
            try {
                JSONObject jsonObj = new JSONObject(incomingData);
                JSONArray dataJasonArray = jsonObj.getJSONArray("data");
                // Created before the loop, so if a later entry lacks "description",
                // "luggage_pic_url" or "timstamp", the gifts parsed before it are still shown.
                feedsList=new ArrayList<GiftData>();
                for (int ii = 0; ii < dataJasonArray.length(); ii++) {
                    JSONObject obj = dataJasonArray.getJSONObject(ii);
                    String maid_name=null;
                    try{
                        // The maid name is optional; the other three keys are required, and a
                        // missing one ends parsing.
                        maid_name=obj.getString("maid_name");
                    }
                    catch (Exception e){
                        maid_name="Not known";
                    }
                    String description = obj.getString("description");
                    String pic = obj.getString("luggage_pic_url");
                    // The key is spelled "timstamp" and must match the server's field exactly.
                    String timestamp = obj.getString("timstamp");
                    GiftData gift_data = new GiftData(maid_name,description, pic, timestamp);
                    feedsList.add(gift_data);
                }
            }
            catch (Exception e){

            }
            // Covers both a null list (parse failed early) and an empty "data" array; neither sets
            // an adapter.
            if(feedsList!=null && feedsList.size()>0){
                GiftAdapter ca = new GiftAdapter(feedsList);
                rv.setAdapter(ca);
            }
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Asks the JVM to collect garbage once the screen is gone; the runtime may ignore the
        // request.
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public String readsCurrentSocietyId(){
        // Each value lives in its own preferences file whose name equals its key.
        SharedPreferences preference = getSharedPreferences("society_id_pref", MODE_PRIVATE);

        // The null default tells a missing value from a stored one; a missing value falls through
        // to the single-space result.
        if(preference.getString("society_id_pref", null)!=null) {
            return (preference.getString("society_id_pref", " "));
        }
        return " ";
    }

    public String readsCustomerAddress(){
        SharedPreferences preference = getSharedPreferences("customer_address_pref", MODE_PRIVATE);

        if(preference.getString("customer_address_pref", null)!=null) {
            return (preference.getString("customer_address_pref", " "));
        }
        return " ";
    }

    public String readsCustomerEmail(){
        SharedPreferences preference = getSharedPreferences("customer_email_pref", MODE_PRIVATE);

        if(preference.getString("customer_email_pref", null)!=null) {
            return (preference.getString("customer_email_pref", " "));
        }
        return " ";
    }

    public String readsCustomerMobile(){
        SharedPreferences preference = getSharedPreferences("customer_mobile_pref", MODE_PRIVATE);

        if(preference.getString("customer_mobile_pref", null)!=null) {
            return (preference.getString("customer_mobile_pref", " "));
        }
        return " ";
    }

    public String readsCustomerName(){
        SharedPreferences preference = getSharedPreferences("customer_name_pref", MODE_PRIVATE);

        if(preference.getString("customer_name_pref", null)!=null) {
            return (preference.getString("customer_name_pref", " "));
        }
        return " ";
    }

    public String readsSocietyName(){
        SharedPreferences preference = getSharedPreferences("society_name_pref", MODE_PRIVATE);

        if(preference.getString("society_name_pref", null)!=null) {
            return (preference.getString("society_name_pref", " "));
        }
        return " ";
    }
}
