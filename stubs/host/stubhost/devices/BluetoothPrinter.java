// Stand-in for a Bluetooth receipt printer (58 mm, 32 characters a line) paired with the phone: a
// Robolectric shadow of android.bluetooth.BluetoothDevice (named in src/test/resources/robolectric.properties)
// that answers an RFCOMM connection to the printer's address with a socket whose far end it reads. It
// runs the ESC/POS commands it receives (text lines, feeds, raster images, QR codes, cut) and, at each
// cut, puts the finished receipt where a person can read it: the console and target/printer/receipt-N.txt.
// The host pairs it at start (`printer off` / `printer on` unpair and pair it again).
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import stubhost.AppHost;

@Implements(BluetoothDevice.class)
public class BluetoothPrinter extends ShadowBluetoothDevice {
    public static final String ADDRESS = "66:22:B0:0C:5F:01";
    static final int COLUMNS = 32;

    private static final List<String> receipts = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private BluetoothDevice device;

    /** Pairs the printer with the phone and lets the app use nearby devices. */
    public static void pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("POS-58 receipt printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void unpair() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
    }

    /** Receipts printed so far, oldest first, as their text. */
    public static List<String> receipts() {
        synchronized (receipts) {
            return new ArrayList<>(receipts);
        }
    }

    public static void plugIn() {
        pair();
        AppHost.COMMANDS.put("printer", (host, args) -> {
            if (args.equals("off")) unpair();
            else pair();
            System.out.println("(printer " + (args.equals("off") ? "unpaired" : "paired") + ")");
        });
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!ADDRESS.equals(device.getAddress())) return super.createRfcommSocketToServiceRecord(uuid);
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        Thread t = new Thread(() -> run(fromApp), "bluetooth-printer");
        t.setDaemon(true);
        t.start();
        return socket;
    }

    /** Runs the command stream: one receipt per cut (GS V). */
    static void run(InputStream in) {
        Receipt r = new Receipt();
        try {
            for (int b; (b = in.read()) != -1; ) {
                if (b == 0x1B) {                                  // ESC
                    int c = in.read();
                    if (c == 0x40) r.reset();                     // ESC @ initialise
                    else if (c == 0x64) r.feed(in.read());        // ESC d n feed n lines
                    else in.read();                               // ESC E n, ESC - n: bold/underline, not shown
                } else if (b == 0x1D) {                           // GS
                    int c = in.read();
                    if (c == 0x56) {                              // GS V n: cut
                        in.read();
                        r.cut();
                        r = new Receipt();
                    } else if (c == 0x21) {                       // GS ! n: character size, not shown
                        in.read();
                    } else if (c == 0x76) {                       // GS v 0 m xL xH yL yH d: raster image
                        in.read();
                        in.read();
                        int bytesPerRow = in.read() | in.read() << 8;
                        int rows = in.read() | in.read() << 8;
                        byte[] dots = new byte[bytesPerRow * rows];
                        for (int i = 0; i < dots.length; ) i += Math.max(0, in.read(dots, i, dots.length - i));
                        r.image(bytesPerRow, rows, dots);
                    } else if (c == 0x28 && in.read() == 0x6B) {  // GS ( k pL pH cn fn ...: QR code
                        int n = in.read() | in.read() << 8;
                        byte[] p = new byte[n];
                        for (int i = 0; i < n; ) i += Math.max(0, in.read(p, i, n - i));
                        if (n >= 3 && p[1] == 0x50) r.qr = new String(p, 3, n - 3, StandardCharsets.UTF_8);
                        if (n >= 2 && p[1] == 0x51) r.qrPrint();
                    }
                } else if (b == 0x0A) {
                    r.endLine();
                } else {
                    r.text.write(b);
                }
            }
        } catch (IOException closed) {
            // the app closed the link
        }
    }

    /** The paper as it comes out of the printer. */
    static final class Receipt {
        final StringBuilder paper = new StringBuilder();
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        String qr;

        void reset() {
            text.reset();
        }

        void endLine() {
            String line = new String(text.toByteArray(), StandardCharsets.UTF_8);
            text.reset();
            // the print head wraps long lines
            do {
                paper.append(line, 0, Math.min(COLUMNS, line.length())).append('\n');
                line = line.length() > COLUMNS ? line.substring(COLUMNS) : "";
            } while (!line.isEmpty());
        }

        void feed(int n) {
            if (text.size() > 0) endLine();
            for (int i = 0; i < n; i++) paper.append('\n');
        }

        /** Shown in characters: each cell of the 32-column grid is '#' when most of its dots are black. */
        void image(int bytesPerRow, int rows, byte[] dots) {
            int width = bytesPerRow * 8;
            int cell = Math.max(1, (width + COLUMNS - 1) / COLUMNS);
            for (int y0 = 0; y0 < rows; y0 += cell * 2) {
                StringBuilder line = new StringBuilder();
                for (int x0 = 0; x0 < width; x0 += cell) {
                    int black = 0, all = 0;
                    for (int y = y0; y < Math.min(rows, y0 + cell * 2); y++) {
                        for (int x = x0; x < Math.min(width, x0 + cell); x++) {
                            all++;
                            if ((dots[y * bytesPerRow + x / 8] & (0x80 >> (x % 8))) != 0) black++;
                        }
                    }
                    line.append(black * 2 >= all && black > 0 ? '#' : ' ');
                }
                paper.append(line.toString().replaceAll("\\s+$", "")).append('\n');
            }
        }

        void qrPrint() {
            String label = "[QR: " + (qr == null ? "" : qr) + "]";
            paper.append(label).append('\n');
        }

        void cut() {
            if (text.size() > 0) endLine();
            String done = paper.toString();
            int n;
            synchronized (receipts) {
                receipts.add(done);
                n = receipts.size();
            }
            System.out.println("[printer] receipt " + n + ":\n" + done + "[printer] ---- cut ----");
            try {
                File dir = new File("target/printer");
                dir.mkdirs();
                Files.write(new File(dir, "receipt-" + n + ".txt").toPath(), done.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.out.println("[printer] could not save the receipt: " + e);
            }
        }
    }
}
