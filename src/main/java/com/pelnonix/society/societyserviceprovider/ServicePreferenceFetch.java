/*
 * Shows a list of service preferences: two fixed entries, then one per skill from the incoming
 * JSON, all starting as selected. When the user taps next, the entries still selected are saved as
 * a JSON array string in shared preferences. The role, society, mobile and raw login JSON extras
 * are then passed on unchanged to ServiceOptionsDashboard, and this screen finishes.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePreferenceFetch extends AppCompatActivity {
  /**
   * Stays null when the "incomingData" extra is missing or its "data" array cannot be read, and
   * then no adapter is attached; a failure partway through the skills keeps the entries added so
   * far.
   */
  private List<ServicePrefData> feedsList;

  String societyId=null;
 String societyName=null;
  String incomingJson=null;
  String role= null;
  String spMobile= null;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_preference_fetch);

    RelativeLayout rlout_next=(RelativeLayout)findViewById(R.id.rlout_next);
    RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
    rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    Intent intent=getIntent();
    role=intent.getStringExtra("role");
    societyName= intent.getStringExtra("society_name");
    societyId=intent.getStringExtra("society_id");
    try{
      incomingJson=intent.getStringExtra("incomingJSON");

    }catch (Exception e)
    {
      incomingJson=" ";
    }
    //for getting sp_mobile
    try{
      spMobile=intent.getStringExtra("sp_mobile");
    }catch (Exception e)
    {
      spMobile=" ";
    }


    // adding inital Data
    String incomingString=intent.getStringExtra("incomingData");
    if (incomingString!= null)
      try {
        JSONObject jsonObject= new JSONObject(incomingString);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        feedsList = new ArrayList<>();
        // The two fixed entries always take positions 0 and 1, so the first skill lands at
        // position 2.
        ServicePrefData extra = new ServicePrefData("Maid and Vehicle Management", true);
        feedsList.add(extra);
        ServicePrefData extra1 = new ServicePrefData("Notification Management", true);
        feedsList.add(extra1);

        for (int i = 0; i < jsonArray.length(); i++) {
          // Each element of "data" must be an object with a string "skill", whose value becomes
          // the row's name.
          String skill = jsonArray.getJSONObject(i).getString("skill");
          ServicePrefData fd = new ServicePrefData(skill, true);
          feedsList.add(fd);
        }
      }catch (Exception e){}

    if (feedsList!= null && feedsList.size()> 0)
    {
      MySPAdapter adapter = new MySPAdapter(feedsList, this);
      rv.setAdapter(adapter);
    }
    View.OnClickListener onNext= new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        JSONArray array = new JSONArray();
        // Selection state comes from the adapter's static spDatas list, while names come from
        // feedsList at the same index, so both must be in the same order. Example: with rows 0 and
        // 2 selected, the saved array holds "Maid and Vehicle Management" and the first skill's
        // name.
        for (int i= 0; i < MySPAdapter.spDatas.size(); i++)
          if (MySPAdapter.spDatas.get(i).getSelected())
            try{
              array.put(feedsList.get(i).name);
            }catch (Exception e){}
        // The preference is stored before the next activity is started.
        writeServicePreferences(array.toString());
        Intent intent1=new Intent(ServicePreferenceFetch.this,ServiceOptionsDashboard.class);
        intent1.putExtra("role",role);
        intent1.putExtra("society_name",societyName);
        intent1.putExtra("sp_mobile",spMobile);
        intent1.putExtra("society_id",societyId);
        intent1.putExtra("incomingJSON",incomingJson);
        startActivity(intent1);
        finish();
      }
    };
    rlout_next.setOnClickListener(onNext);

  }


//// write service preference
public  void writeServicePreferences(String jsonArray){
  // Mode 0 is Context.MODE_PRIVATE; the same name serves as both file and key, and each save
  // overwrites the earlier value.
  SharedPreferences writePreference=getSharedPreferences("service_preference",0);
  SharedPreferences.Editor editor=  writePreference.edit();
  editor.putString("service_preference",jsonArray);
  // commit writes synchronously and returns only when the value is stored.
  editor.commit();
}

}
