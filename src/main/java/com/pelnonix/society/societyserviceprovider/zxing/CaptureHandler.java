/*
 * Runs on the main looper, taking DECODE messages whose obj holds a frame's bytes and whose arg1
 * and arg2 hold its width and height, as PreviewCallback builds them. A decoded text goes to the
 * callback and no further frame is requested. A miss asks CameraManager for one more frame through
 * a fresh PreviewCallback bound to this handler, so frames keep arriving one at a time until a
 * code is read.
 */
package com.pelnonix.society.societyserviceprovider.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Decodes the frames PreviewCallback sends (YUV preview data, of which the luminance plane is
 * used) with ZXing. A decoded text goes to the OnDecodedCallback on the main thread and scanning
 * stops; a frame without a code asks the camera for the next one.
 */
public class CaptureHandler extends Handler {

    /**
     * The only message kind handled; any other what value is ignored.
     */
    public static final int DECODE = 1;

    public interface OnDecodedCallback {
        void onDecoded(String result);
    }

    private final CameraManager cameraManager;
    private final OnDecodedCallback callback;
    /**
     * One reader reused for every frame: the hints are set once in the constructor, and decode
     * resets the reader after each try.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    public CaptureHandler(CameraManager cameraManager, Context context, OnDecodedCallback callback) {
        // The main looper, so onDecoded and the next frame request both run on the UI thread.
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.callback = callback;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limiting the reader to these five formats keeps it from trying the rest, while
        // TRY_HARDER trades speed for more thorough searching.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != DECODE) {
            return;
        }
        String text = decode((byte[]) message.obj, message.arg1, message.arg2);
        if (text != null) {
            callback.onDecoded(text);
        } else {
            cameraManager.requestNextFrame(new PreviewCallback(this, cameraManager));
        }
    }

    private String decode(byte[] data, int width, int height) {
        // A frame shorter than width times height cannot hold the luminance plane. For example,
        // 640x480 needs at least 307200 bytes, so shorter data counts as no code.
        if (data.length < width * height) {
            return null;
        }
        // The crop is the whole frame, from 0,0 at full width and height, with no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
