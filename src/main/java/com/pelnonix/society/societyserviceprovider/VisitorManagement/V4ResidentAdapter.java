/*
 * RecyclerView adapter that shows each resident entry's name and address in a card with a delete
 * icon. Tapping the icon removes that entry from the list passed to the constructor and refreshes
 * the rows. getAllAnswers collects the current names for the caller.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.society.societyserviceprovider.R;

import java.util.List;

public class V4ResidentAdapter extends RecyclerView.Adapter<V4ResidentAdapter.V4ResidentViewHolder> {
    /**
     * Holds the caller's own list, so removals here change the caller's list too.
     */
    List<V4ResidentData> residents;

    V4ResidentAdapter(List<V4ResidentData> address, CardView residentCard) {
        this.residents = address;
    }

    /**
     * The array has one slot per entry; a null name leaves its slot null instead of shifting later
     * names.
     */
    public String [] getAllAnswers(){
        String answers[] = new String[getItemCount()];
        int counter = 0;
        while(counter < getItemCount()){
            String answer = residents.get(counter).name;
            if(answer != null) {
                answers[counter] = answer;
            }
            counter++;
        }
        return answers;
    }

    @Override
    public int getItemCount() {
        if (residents.equals(null))
            return 0;
        else
            return residents.size();

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final V4ResidentViewHolder myHolder, int position) {
        myHolder.nameText.setText(residents.get(position).name);
        myHolder.addressText.setText(residents.get(position).address);
        myHolder.deleteButton.setImageResource(residents.get(position).imageResource);
        // The tag stores the row's position at bind time, so the click handler knows which entry
        // to remove.
        myHolder.deleteButton.setTag(position);
        myHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                int count = getItemCount();
                // Removes the entry that the tag points to.
                removeItem(pos);
            }
        });
    }

    @Override
    public V4ResidentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //Inflate the layout, initialize the View Holder
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_multiple_resident_add, viewGroup, false);
        return new V4ResidentViewHolder(layoutView);
    }

    public void removeItem(int position) {
        residents.remove(position);
        notifyItemRemoved(position);
        // The full refresh rebinds the remaining rows so their tags match their new positions;
        // after deleting row 1 of 3, the old row 2 is re-tagged 1.
        notifyDataSetChanged();
    }

    public static class V4ResidentViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView addressText;
        ImageView deleteButton;

        V4ResidentViewHolder(View itemView) {
            super(itemView);
            CardView cardView = itemView.findViewById(R.id.cv99);

            nameText = itemView.findViewById(R.id.eresident_name);
            addressText = itemView.findViewById(R.id.eresident_address);
            deleteButton = itemView.findViewById(R.id.edelete_button);
        }
    }
}
