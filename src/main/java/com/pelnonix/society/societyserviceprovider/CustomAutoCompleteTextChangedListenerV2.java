/*
 * Refreshes resident suggestions for ResidentSearchQuickly as characters are typed, using the same
 * tower rule as CustomAutoCompleteTextChangedListener. The context passed in must be that
 * activity, since onTextChanged casts to it.
 */
package com.pelnonix.society.societyserviceprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.pelnonix.society.societyserviceprovider.VisitorManagement.ResidentSearchQuickly;

public class CustomAutoCompleteTextChangedListenerV2 implements TextWatcher {

    public static final String TAG = "CustomAutoCompleteTextChangedListenerV2.java";
    Context context;
    public String m_tower_name = null;

    public CustomAutoCompleteTextChangedListenerV2(Context context, String tower_name){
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
        // Only insertions trigger a lookup; deletions leave the shown suggestions as they are.
        if(count >0){
            ResidentSearchQuickly myActivity = (ResidentSearchQuickly) context;
            // If the typed text already holds the tower name, the lookup drops the tower filter;
            // otherwise it is restricted to m_tower_name.
            if (userInput.toString().contains(m_tower_name)){
                //No tower filter required
                myActivity.item = myActivity.getItemsFromDb(userInput.toString());
            }else{
                //Tower filter required
                myActivity.item = myActivity.getItemsFromDbWithTowerFilter(m_tower_name, userInput.toString());
            }

            myActivity.myAdapter.notifyDataSetChanged();
            // A fresh adapter over the new array replaces the old one on the view.
            myActivity.myAdapter = new ArrayAdapter<String>
                    (myActivity,android.R.layout.simple_dropdown_item_1line,myActivity.item);
            myActivity.myAutoComplete.setAdapter(myActivity.myAdapter);
        }
    }
}
