package com.pelnonix.society.societyserviceprovider.BarCodeSample.camera;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

/** State of the live scanning screen, kept across configuration changes. */
public class WorkflowModel extends AndroidViewModel {

    /** Where the live scan is: looking for a code, asking to come closer, or done. */
    public enum WorkflowState {
        NOT_STARTED,
        DETECTING,
        DETECTED,
        CONFIRMING,
        SEARCHING,
        SEARCHED
    }

    public final MutableLiveData<WorkflowState> workflowState = new MutableLiveData<>();
    public final MutableLiveData<FirebaseVisionBarcode> detectedBarcode = new MutableLiveData<>();

    private boolean isCameraLive = false;

    public WorkflowModel(Application application) {
        super(application);
    }

    /** Main thread only; the frame processor posts its states instead. */
    public void setWorkflowState(WorkflowState workflowState) {
        this.workflowState.setValue(workflowState);
    }

    public void markCameraLive() {
        isCameraLive = true;
    }

    public void markCameraFrozen() {
        isCameraLive = false;
    }

    public boolean isCameraLive() {
        return isCameraLive;
    }
}
