/*
 * Refreshes the vehicle suggestions in RfidTagger's autocomplete whenever characters are typed. It
 * queries the store through getItemsFromDb and then swaps in a new adapter over the returned
 * array.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

public class CustomerAutoCmpltTxtChLstnr implements TextWatcher {
    public static final String TAG = "CustomerAutoCmpltTxtChLstnr.java";
    Context context = null;

    public CustomerAutoCmpltTxtChLstnr(Context context) {
        this.context = context;
    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @SuppressLint("LongLogTag")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // count is the number of newly inserted characters, so pure deletions do not re-query. The
        // context must be a RfidTagger, or the cast throws.
        if (count > 0) {

            RfidTagger activity = (RfidTagger) context;
            activity.item = activity.getItemsFromDb(s.toString());
            activity.myAdapter.notifyDataSetChanged();
            activity.myAdapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_dropdown_item_1line,activity.item);
            activity.myAutoComplete.setAdapter(activity.myAdapter);

        }
    }

}
