package com.pelnonix.society.societyserviceprovider;

import android.view.View;

/**
 * Receives the taps and long presses that RecyclerTouchListener picks up on a list row, with the
 * row's view and its adapter position.
 */
public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
