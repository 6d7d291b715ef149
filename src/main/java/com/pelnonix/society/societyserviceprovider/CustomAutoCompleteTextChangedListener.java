/*
 * Refreshes resident suggestions each time characters are typed into an autocomplete field. It
 * looks names up through the host activity, without a tower filter when the typed text already
 * contains the tower name and with one otherwise. It then hands the result to a new ArrayAdapter
 * on that activity's view.
 */
package com.pelnonix.society.societyserviceprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.pelnonix.society.societyserviceprovider.VisitorManagement.ResidentSearchQuickest;

/**
 * Refills ResidentSearchQuickest's suggestions as the user types. The context must be that
 * activity or ResidentSearchQuick, or the cast below throws.
 */
public class CustomAutoCompleteTextChangedListener implements TextWatcher {

    public static final String TAG = "CustomAutoCompleteTextChangedListener.java";
    Context context;
    /**
     * Tower used to filter lookups; it is compared against the typed text on every change.
     */
    public String m_tower_name = null;

    public CustomAutoCompleteTextChangedListener(Context context, String tower_name){
        super();
        this.context=context;
        this.m_tower_name = tower_name;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        // count is the number of characters just inserted, so pure deletions do nothing and leave
        // the last suggestions in place.
        if(count >0){
            if (context instanceof ResidentSearchQuick) {
                // ResidentSearchQuick keeps its suggestions under its own names.
                ResidentSearchQuick quick = (ResidentSearchQuick) context;
                // With tower "A", typing "A-101" queries getItemsFromDb("A-101"), while "101"
                // queries getItemsFromDbWithTowerFilter("A", "101").
                String[] found = userInput.toString().contains(m_tower_name)
                        ? quick.getItemsFromDb(userInput.toString())
                        : quick.getItemsFromDbWithTowerFilter(m_tower_name, userInput.toString());
                quick.m_adapter_people = new ArrayAdapter<String>(quick, android.R.layout.simple_dropdown_item_1line, found);
                quick.m_acview.setAdapter(quick.m_adapter_people);
                // Returning here keeps the ResidentSearchQuickest cast below from running on this
                // context.
                return;
            }
            ResidentSearchQuickest myActivity = (ResidentSearchQuickest) context;
            if (userInput.toString().contains(m_tower_name)){
                //No tower filter required
                myActivity.item = myActivity.getItemsFromDb(userInput.toString());
            }else{
                //Tower filter required
                myActivity.item = myActivity.getItemsFromDbWithTowerFilter(m_tower_name, userInput.toString());
            }
            
            // The old adapter is notified before it is replaced by one built on the new item
            // array.
            myActivity.myAdapter.notifyDataSetChanged();
            myActivity.myAdapter = new ArrayAdapter<String>
            (myActivity,android.R.layout.simple_dropdown_item_1line,myActivity.item);
            myActivity.myAutoComplete.setAdapter(myActivity.myAdapter);
        } 
    }
}
