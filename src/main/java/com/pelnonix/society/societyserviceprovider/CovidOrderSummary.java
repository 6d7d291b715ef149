/*
 * Lists the items of an order summary passed as JSON in the "incomingData" extra. onCreate reads
 * the "data" array and turns each entry's item_name and quantity into a CovidSummaryData held in
 * covidList. It then binds that list to a vertical RecyclerView through a new CovidListAdapter.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CovidOrderSummary extends AppCompatActivity {
    /**
     * Filled once in onCreate; the adapter is given this same list.
     */
    private List<CovidSummaryData> covidList = new ArrayList<>();
    private RecyclerView recyclerView;
    private CovidListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_covid_order_summary);
        recyclerView = findViewById(R.id.recycler_view);
        Intent iin = getIntent();
        String incomingData = iin.getStringExtra("incomingData");

        // A missing extra, bad JSON or any entry without both keys is logged and reported here. The adapter
        // is then never attached and the screen stays empty.
        try {
            JSONObject summaryObject = new JSONObject(incomingData);
            // Expects {"data":[{"item_name":...,"quantity":...}, ...]}; an empty array shows an
            // empty list.
            JSONArray summaryArray = summaryObject.getJSONArray("data");
            for (int index= 0; index < summaryArray.length(); index++) {
                JSONObject object = summaryArray.getJSONObject(index);
                String item_name = object.getString("item_name");
                // getInt also accepts numeric strings such as "3"; any other text throws and ends
                // in the catch below.
                int quantity = object.getInt("quantity");

                CovidSummaryData data = new CovidSummaryData(item_name, quantity);
                covidList.add(data);
            }
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            CovidListAdapter adapter = new CovidListAdapter(covidList);
            // Tells RecyclerView that content changes do not resize it, so it can skip relaying
            // out itself.
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }catch (Exception e){
            Log.e("CovidOrderSummary", "Could not show order summary", e);
            Toast.makeText(this, "Could not load order summary", Toast.LENGTH_SHORT).show();
        }
    }
}
