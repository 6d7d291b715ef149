/*
 * Stand-in for the FillableLoader library (not served by any registry here): the listener that
 * FillableLoader tells of its states.
 */
package com.github.jorgecastillo.listener;

public interface OnStateChangeListener {
    void onStateChange(int state);
}
