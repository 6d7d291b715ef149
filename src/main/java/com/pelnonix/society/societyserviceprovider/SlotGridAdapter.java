/*
 * Backs a grid of slot cards, colouring each card green when its name maps to true in the
 * selection map and grey otherwise. Tapping a card flips that entry in the map and recolours the
 * card at once. The map is the caller's own object, not a copy, so the caller sees every toggle
 * without any callback.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.HashMap;

public class SlotGridAdapter extends BaseAdapter {
    String[] slotNames;
    Context context;
    /**
     * Must hold an entry for every name in slotNames, because the Boolean is unboxed in getView
     * and toggleSlot, and a missing key throws.
     */
    HashMap<String, Boolean> selections;
    /**
     * Static, so it is shared by every instance and replaced by the latest constructor call.
     */
    private static LayoutInflater inflater = null;

    public class Holder {
        TextView slotText;
        CardView headerCard;
    }

    public SlotGridAdapter(Activity slotFragmentActivity,
                           String[] slotNames2, HashMap<String , Boolean> data) {
        this.slotNames = slotNames2;
        this.context = slotFragmentActivity;
        this.selections= data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return slotNames.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row and Holder are built on every call and convertView is never reused, so each
        // click listener captures the holder of exactly the card it recolours.
        Holder holder = new Holder();
        View v = inflater.inflate(R.layout.slot_list, null);
        holder.slotText = (TextView) v.findViewById(R.id.slot_text);
        holder.headerCard= (CardView) v.findViewById(R.id.society_header);
        holder.slotText.setText(slotNames[position]);
        if (selections.get(slotNames[position]))
        holder.headerCard.setCardBackgroundColor(context.getResources().getColor(R.color.green_600));
        else
            holder.headerCard.setCardBackgroundColor(context.getResources().getColor(R.color.grey_600));
        // adding listener
        v.setOnClickListener(v1-> toggleSlot(position, holder, v1));
        return v;
    }

    /// handle click
    private void toggleSlot(int position, Holder holder, View v1) {
        // The current value is read back from the map, not from the card colour, so the map is the
        // single record of what is selected.
        if (selections.get(slotNames[position]))
        {
            selections.put(slotNames[position], false);
            holder.headerCard.setCardBackgroundColor(context.getResources().getColor(R.color.grey_600));
        }
        else {
            selections.put(slotNames[position], true);
            holder.headerCard.setCardBackgroundColor(context.getResources().getColor(R.color.green_600));
        }
    }
}
