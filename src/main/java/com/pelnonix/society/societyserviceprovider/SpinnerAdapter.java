/*
 * Supplies spinner rows that pair a label from contentArray with a drawable from imageArray at the
 * same position, both shown in the spinner_value_layout row.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SpinnerAdapter extends ArrayAdapter<String> {
    private Context ctx;
    /**
     * Drawable resource ids; it must be at least as long as contentArray, since getView indexes
     * both by the same position.
     */
    private Integer[] imageArray;
    private String[] contentArray;

    public SpinnerAdapter(
            @NonNull Context context,
            int resource,
            String[] objects, Integer[] imageArray) {
        // The row layout and text view id are fixed here; ArrayAdapter also uses them for the rows
        // it builds itself, such as the dropdown list, which set only the text.
        super(context, R.layout.spinner_value_layout, R.id.spinnerTextView, objects);
        this.ctx = context;
        this.contentArray = objects;
        this.imageArray = imageArray;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused, so both the text and the image are set on every call to
        // overwrite the old row's values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_value_layout, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.spinnerTextView);
        tv.setText(contentArray[position]);
        ImageView img = (ImageView) convertView.findViewById(R.id.spinnerImages);
        img.setImageResource(imageArray[position]);

        return convertView;
    }

}
