/*
 * Refreshes an autocomplete's suggestions as the user types. Each edit that adds characters
 * re-queries the hosting VMSSuccessScreen with the whole current text and swaps in a fresh
 * dropdown adapter over the results.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

public class AutoCompleteTextChangeInDialog implements TextWatcher {
    public static final String TAG = "CustomAutoCompleteTextChangedListener.java";

    Context context;
    public String m_tower_name;

    public AutoCompleteTextChangeInDialog(Context context, String tower_name) {
        this.context = context;
        this.m_tower_name = tower_name;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        // count is the number of characters just inserted, so pure deletions (count 0) keep the
        // old suggestions.
        if (count > 0) {
            // The context given to the constructor must be a VMSSuccessScreen, or this cast throws
            // ClassCastException.
            VMSSuccessScreen mainActivity = (VMSSuccessScreen) context;
            mainActivity.item = mainActivity.getItemsFromDb(userInput.toString());
            mainActivity.myAdapter.notifyDataSetChanged();
            mainActivity.myAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_dropdown_item_1line, mainActivity.item);
            mainActivity.myAutoComplete.setAdapter(mainActivity.myAdapter);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }
}
