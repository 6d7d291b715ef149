package com.pelnonix.society.societyserviceprovider.BarCodeSample.barcodedetection;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** Bottom sheet with a scanned result; the live screen closes a leftover one when it resumes. */
public class BarcodeResultFragment extends BottomSheetDialogFragment {

    private static final String TAG = "BarcodeResultFragment";

    public static void dismiss(FragmentManager fragmentManager) {
        BarcodeResultFragment barcodeResultFragment =
                (BarcodeResultFragment) fragmentManager.findFragmentByTag(TAG);
        if (barcodeResultFragment != null) {
            barcodeResultFragment.dismiss();
        }
    }
}
