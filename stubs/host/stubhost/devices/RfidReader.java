package stubhost.devices;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import stubhost.AppHost;

/**
 * Stand-in for the gate's RFID reader: it connects as a TCP client to the app's RFID server
 * (RfidTagger, RfidReaderTcpServer) on 127.0.0.1 at the port the app's settings hold ("TCPPORT",
 * 9995 when unset) and sends each tag id it "reads" as one line of text.
 * At the prompt: "rfid TAGID" reads a tag, "rfid off" disconnects the reader. When the server has
 * dropped the connection, the reader connects again before it sends.
 */
public class RfidReader implements AutoCloseable {
    private final Socket socket;

    /** Connects to the app's server on 127.0.0.1:port. */
    public RfidReader(int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", port), 4000);
    }

    /** The port the app's settings hold. */
    public static int portFromSettings(Context context) {
        String port = context.getSharedPreferences("TCPPORT", Context.MODE_PRIVATE).getString("TCPPORT", "9995");
        return Integer.parseInt(port.trim());
    }

    /** Sends one tag id, as the reader does when a tag passes its antenna. */
    public void read(String tagId) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((tagId + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    /** False once the far end has dropped the connection (the app's screen closed), as the reader notices. */
    boolean open() {
        try {
            socket.setSoTimeout(1);
            while (socket.getInputStream().read() != -1) { } // what the far end sent, the reader ignores
            return false;
        } catch (java.net.SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static RfidReader connected;

    public static void plugIn() {
        AppHost.COMMANDS.put("rfid", (host, args) -> {
            String tag = args.trim();
            if (tag.equals("off")) {
                if (connected != null) connected.close();
                connected = null;
            } else if (!tag.isEmpty()) {
                if (connected != null && !connected.open()) connected.close();
                if (connected == null || connected.socket.isClosed()) connected = new RfidReader(portFromSettings(host.app));
                connected.read(tag);
                System.out.println("[rfid reader] read " + tag);
            }
            host.pass(300);
        });
    }
}
