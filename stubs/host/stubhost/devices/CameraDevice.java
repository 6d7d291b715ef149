package stubhost.devices;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubhost.AppHost;

/**
 * Stand-in for the phone's cameras (a Robolectric shadow of android.hardware.Camera, named in
 * src/test/resources/robolectric.properties). The phone has a back camera (id 0) and a front one
 * (id 1), of which one user at a time may hold one (a second open() throws, as on a device). Whatever is "held in front of it" with
 * show/showQr becomes its next preview frames (NV21, at the preview size the app set), handed on the
 * main thread to the preview callback the app registered, with the real one-shot / with-buffer rules.
 * At the prompt: "scan TEXT" renders TEXT as a QR code with ZXing and shows it to the camera.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    /** How long a shown picture stays in front of the lens, and at most how many frames it gives. */
    static final long SHOW_MILLIS = 3000;
    static final int SHOW_FRAMES = 10;

    private static Camera holder;
    private static int holderId;
    private static Application holderApp;
    private static BitMatrix scene;
    private static long sceneUntil;
    private static int framesLeft;
    private static Handler pump;

    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean withBuffer;
    private final List<byte[]> buffers = Collections.synchronizedList(new ArrayList<byte[]>());

    // ---------------------------------------------------------------- the camera, as the app sees it

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        if (cameraId != 0 && cameraId != 1) throw new RuntimeException("Unknown camera ID " + cameraId);
        cameraInfo.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraInfo.orientation = cameraId == 0 ? 90 : 270;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static synchronized Camera open(int cameraId) {
        if (cameraId != 0 && cameraId != 1) throw new RuntimeException("Unknown camera ID " + cameraId);
        Application app = RuntimeEnvironment.getApplication();
        if (holder != null && holderApp == app && !((CameraDevice) Shadow.extract(holder)).isReleased()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        holder = ShadowCamera.open(cameraId);
        holderId = cameraId;
        holderApp = app;
        return holder;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        setMode(cb, false, false);
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        setMode(cb, true, false);
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        setMode(cb, false, true);
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        if (buffer != null) buffers.add(buffer);
    }

    private synchronized void setMode(Camera.PreviewCallback cb, boolean oneShot, boolean withBuffer) {
        this.callback = cb;
        this.oneShot = oneShot;
        this.withBuffer = withBuffer;
    }

    /** Hands one frame to the app's callback, as the camera would; false when nobody takes frames. */
    private boolean deliver(Camera camera, byte[] frame) {
        Camera.PreviewCallback cb;
        byte[] data;
        synchronized (this) {
            cb = callback;
            if (cb == null || !isPreviewing() || isReleased()) return false;
            if (withBuffer) {
                data = null;
                synchronized (buffers) {
                    for (int i = 0; i < buffers.size(); i++) {
                        if (buffers.get(i).length >= frame.length) {
                            data = buffers.remove(i);
                            break;
                        }
                    }
                }
                if (data == null) return false; // no buffer queued: the frame is dropped
                System.arraycopy(frame, 0, data, 0, frame.length);
            } else {
                data = frame.clone();
            }
            if (oneShot) callback = null;
        }
        cb.onPreviewFrame(data, camera);
        return true;
    }

    // ---------------------------------------------------------------- what is shown to the lens

    /** Holds a QR code of text in front of the camera. */
    public static void showQr(String text) throws Exception {
        java.util.Map<EncodeHintType, Object> hints = new java.util.EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 2);
        show(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints));
    }

    /** Holds a black-and-white picture (true = black) in front of the camera. */
    public static synchronized void show(BitMatrix picture) {
        scene = picture;
        sceneUntil = System.currentTimeMillis() + SHOW_MILLIS;
        framesLeft = SHOW_FRAMES;
        if (pump == null || pump.getLooper() != Looper.getMainLooper()) pump = new Handler(Looper.getMainLooper());
        pump.removeCallbacksAndMessages(null);
        pump.post(CameraDevice::tick);
    }

    private static void tick() {
        Camera camera;
        BitMatrix picture;
        synchronized (CameraDevice.class) {
            if (scene == null || framesLeft <= 0 || System.currentTimeMillis() > sceneUntil) {
                scene = null;
                return;
            }
            camera = holder;
            picture = scene;
        }
        if (camera != null && holderApp == RuntimeEnvironment.getApplication()) {
            CameraDevice device = Shadow.extract(camera);
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (device.deliver(camera, nv21(picture, size.width, size.height))) {
                synchronized (CameraDevice.class) {
                    framesLeft--;
                }
            }
        }
        pump.postDelayed(CameraDevice::tick, 40);
    }

    /** The picture centred on a white frame, filling 60% of its shorter side; chroma is neutral. */
    static byte[] nv21(BitMatrix picture, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 235);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int side = Math.min(width, height) * 6 / 10;
        int scale = Math.max(1, side / Math.max(picture.getWidth(), picture.getHeight()));
        int left = (width - picture.getWidth() * scale) / 2;
        int top = (height - picture.getHeight() * scale) / 2;
        for (int y = 0; y < picture.getHeight() * scale; y++) {
            for (int x = 0; x < picture.getWidth() * scale; x++) {
                if (picture.get(x / scale, y / scale)) frame[(top + y) * width + left + x] = 16;
            }
        }
        return frame;
    }

    // ---------------------------------------------------------------- the start command

    public static void plugIn() {
        AppHost.COMMANDS.put("scan", (host, args) -> {
            if (args.isEmpty()) throw new IllegalArgumentException("usage: scan TEXT");
            showQr(args);
            System.out.println("[camera] shows a QR code of: " + args + (holder != null && holderId == 1 ? " (to the front camera)" : ""));
            // until the scanner has moved on to its next screen, or at most 5 s
            android.app.Activity before = host.top();
            for (int i = 0; i < 25 && host.top() == before; i++) host.pass(200);
            host.pass(300);
        });
    }
}
