/*
 * Callback through which AsyncGettingBitmapFromUrl hands over its downloaded bitmap, null on
 * failure.
 */
package com.pelnonix.society.societyserviceprovider;

import android.graphics.Bitmap;

public interface AsyncBitmapResponse {
    public void getBitmap(Bitmap bm);
}
