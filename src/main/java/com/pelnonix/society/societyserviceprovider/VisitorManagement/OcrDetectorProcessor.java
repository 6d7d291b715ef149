/*
 * Turns OCR text blocks from the camera into candidate vehicle registration numbers and stores
 * ones seen more than once. For each frame, receiveDetections clears the overlay and strips
 * whitespace, the letters IND and every non-alphanumeric character. It then swaps look-alike
 * letters and digits by position. Strings 8 to 10 characters long that start with two letters and
 * end with four digits are counted in a map kept across frames. From a candidate's second sighting
 * on it is written to shared preferences, where readDetectedNumber reads it back.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.pelnonix.society.societyserviceprovider.OcrGraphic;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Processor which reads detected TextBlocks as vehicle registration numbers and stores
 * a number once it has been detected more than once.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    /**
     * Sighting count per cleaned candidate string; entries are never removed, so counts build up
     * for the processor's lifetime.
     */
    final ConcurrentMap<String, AtomicLong> detectionCounts = new ConcurrentHashMap<>();
    private GraphicOverlay<OcrGraphic> graphicOverlay;
    Context context;

    public OcrDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay, Context c) {
        graphicOverlay = ocrGraphicOverlay;
        context = c;
    }
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Cleared every frame; nothing is drawn back onto it here.
        graphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            if (item != null && item.getValue() != null) {
                Log.d("OcrDetectorProcessor", "Text detected! " + item.getValue());
                String number = item.getValue();
                // Clean-up example: "IND MH 12-AB 1234" becomes "INDMH12AB1234", then
                // "MH12AB1234", then stays "MH12AB1234".
                number = number.replaceAll("\\s+","");
                number = number.replaceAll("IND","");
                number = number.replaceAll("[^A-Za-z0-9]","");
                char[] nchrs = number.toCharArray();
                int clen = nchrs.length;
                // too short to hold the characters corrected below
                if(clen < 4)
                    continue;
                // The first two positions should be letters, so 0, 5 and 1 become O, S and I; the
                // third and the last four positions get the reverse swap. For example "0H12AB123O"
                // becomes "OH12AB1230".
                if(nchrs[0] == '0')
                    nchrs[0] = 'O';
                else if(nchrs[0] == '5')
                    nchrs[0] = 'S';
                else if(nchrs[0] == '1')
                    nchrs[0] = 'I';
                if(nchrs[1] == '0')
                    nchrs[1] = 'O';
                else if(nchrs[1] == '5')
                    nchrs[1] = 'S';
                else if(nchrs[1] == '1')
                    nchrs[1] = 'I';
                if(nchrs[2] == 'O')
                    nchrs[2] = '0';
                else if(nchrs[2] == 'S')
                    nchrs[2] = '5';
                else if(nchrs[2] == 'I')
                    nchrs[2] = '1';
                if(nchrs[clen-1] == 'O')
                    nchrs[clen-1] = '0';
                else if(nchrs[clen-1] == 'S')
                    nchrs[clen-1] = '5';
                else if(nchrs[clen-1] == 'I')
                    nchrs[clen-1] = '1';
                if(nchrs[clen-2] == 'O')
                    nchrs[clen-2] = '0';
                else if(nchrs[clen-2] == 'S')
                    nchrs[clen-2] = '5';
                else if(nchrs[clen-2] == 'I')
                    nchrs[clen-2] = '1';
                if(nchrs[clen-3] == 'O')
                    nchrs[clen-3] = '0';
                else if(nchrs[clen-3] == 'S')
                    nchrs[clen-3] = '5';
                else if(nchrs[clen-3] == 'I')
                    nchrs[clen-3] = '1';
                if(nchrs[clen-4] == 'O')
                    nchrs[clen-4] = '0';
                else if(nchrs[clen-4] == 'S')
                    nchrs[clen-4] = '5';
                else if(nchrs[clen-4] == 'I')
                    nchrs[clen-4] = '1';
                number = String.valueOf(nchrs);
                // verification :
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Candidates are only counted on API 21 and above; older devices never store a
                    // number.
                    if(number.length() > 7 && number.length() < 11 && Character.isDigit(nchrs[clen - 1]) && Character.isDigit(nchrs[clen - 2]) && Character.isDigit(nchrs[clen - 3]) && Character.isDigit(nchrs[clen - 4]) && Character.isAlphabetic(nchrs[0]) && Character.isAlphabetic(nchrs[1])){
                        // putIfAbsent keeps one counter per string; the first sighting counts 1,
                        // the second reaches 2 and stores it, and every later sighting stores it
                        // again.
                        detectionCounts.putIfAbsent(number, new AtomicLong(0L));
                        if (detectionCounts.get(number).incrementAndGet() > 1) {
                            // store the number once it has been seen more than once
                            writeDetectedNumber(number);
                        }
                    }
                }

            }
        }
    }
    /**
     * Returns the stored number, or a single space when none has been written.
     */
    public String readDetectedNumber(){
        SharedPreferences readPrefs = context.getSharedPreferences("detected_number", Context.MODE_PRIVATE);
        if(readPrefs.getString("detected_number",null)!=null) {
            return  readPrefs.getString("detected_number"," ");
        }
        return " ";
    }
    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        graphicOverlay.clear();
    }

    /**
     * commit writes synchronously, so the value is on disk before the detection callback
     * continues.
     */
    public void writeDetectedNumber(String  detectedNumber) {
        SharedPreferences.Editor editorWrite = context.getSharedPreferences("detected_number",Context.MODE_PRIVATE).edit();
        editorWrite.putString("detected_number", detectedNumber);
        editorWrite.commit();
    }
}
