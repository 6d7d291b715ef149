// Stand-in for Firebase ML Kit's FirebaseVisionBarcode (firebase-ml-vision is not served here):
// one barcode read from a camera frame, with only what the app's live scanner uses.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

public class FirebaseVisionBarcode {

    private final String rawValue;
    private final Rect boundingBox;

    public FirebaseVisionBarcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    /** The encoded text, as read. */
    public String getRawValue() {
        return rawValue;
    }

    /** Where the barcode lies in the frame, in frame pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}
