package stubhost.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the gate controller box (CCTV camera, ANPR camera and boom barriers) that the app
 * finds on the local network and calls over HTTP on port 5000. It listens on 127.0.0.1 only and
 * answers the paths the app calls:
 *   GET  /cctv, /anpr           "Ok" (how the app recognises the box while sweeping addresses)
 *   GET|POST /anpr_fetch        the number plate the ANPR camera sees now ("" when none)
 *   POST /capture, /capture_auto  takes a CCTV picture: {"data": base64 JPEG, "photo_uuid": ...}
 *   POST /barrier_control       {"status": "entry_up"|"entry_down"|"exit_up"|"exit_down"} moves that boom
 * Every call is printed ("[gate controller] ...") and kept, in order.
 */
public class GateController implements AutoCloseable {
    private static GateController running;

    private final HttpServer server;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private volatile String plate = "";
    private volatile String entryBoom = "down";
    private volatile String exitBoom = "down";
    private int pictures = 0;

    /** Listens on 127.0.0.1 at the given port (0 picks a free one; the app expects 5000). */
    public GateController(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gate-controller");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** Puts a vehicle in front of the ANPR camera ("" or null: no vehicle). */
    public void showPlate(String number) { plate = number == null ? "" : number.trim().toUpperCase(); }

    /** "up" or "down". */
    public String entryBoom() { return entryBoom; }

    public String exitBoom() { return exitBoom; }

    /** The calls taken so far ("POST /barrier_control exit_up"...), in order. */
    public List<String> calls() { synchronized (calls) { return new ArrayList<>(calls); } }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = read(ex.getRequestBody());
        int status = 200;
        String type = "text/plain";
        String reply;
        String detail = "";
        switch (path) {
            case "/cctv":
            case "/anpr":
                reply = "Ok";
                break;
            case "/anpr_fetch":
                reply = plate;
                detail = plate.isEmpty() ? "no vehicle" : plate;
                break;
            case "/capture":
            case "/capture_auto": {
                JSONObject in = json(body);
                String uuid = in.optString("photo_uuid", "");
                byte[] jpeg = picture(++pictures, in.optString("scan_type", ""));
                try {
                    reply = new JSONObject().put("data", Base64.getEncoder().encodeToString(jpeg))
                            .put("photo_uuid", uuid).put("email", in.optString("email", "")).toString();
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
                type = "application/json";
                detail = "picture " + pictures + " (" + jpeg.length + " bytes) for " + in.optString("email", "-");
                break;
            }
            case "/barrier_control": {
                String cmd = json(body).optString("status", "");
                String[] parts = cmd.split("_");
                if (parts.length != 2 || !(parts[0].equals("entry") || parts[0].equals("exit"))
                        || !(parts[1].equals("up") || parts[1].equals("down"))) {
                    status = 400;
                    reply = "Unknown barrier command: " + cmd;
                } else {
                    String before = parts[0].equals("entry") ? entryBoom : exitBoom;
                    if (parts[0].equals("entry")) entryBoom = parts[1]; else exitBoom = parts[1];
                    String lane = parts[0].equals("entry") ? "Entry" : "Exit";
                    reply = before.equals(parts[1])
                            ? lane + " boom already " + (parts[1].equals("up") ? "open" : "closed")
                            : lane + " boom " + (parts[1].equals("up") ? "opened" : "closed");
                }
                detail = cmd;
                break;
            }
            default:
                status = 404;
                reply = "No such path: " + path;
        }
        calls.add((method + " " + path + " " + detail).trim());
        System.out.println("[gate controller] " + method + " " + path + (detail.isEmpty() ? "" : " " + detail)
                + " -> " + status + (type.equals("text/plain") ? " " + reply : ""));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    private static JSONObject json(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** A small camera frame: grey with the picture number and time stamped in. */
    private static byte[] picture(int n, String scanType) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(90, 90, 90));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString("CCTV #" + n + " " + scanType, 8, 20);
        g.drawString(new java.util.Date().toString().substring(11, 19), 8, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
        if (running == this) running = null;
    }

    /** The controller started for the start command (on 127.0.0.1:5000), or null. */
    public static GateController running() { return running; }

    /**
     * For the start command: runs the controller on 127.0.0.1:5000 and adds the command
     * "plate NUMBER" (puts a vehicle in front of the ANPR camera; "plate" alone clears it).
     */
    public static void plugIn() {
        try {
            if (running == null) running = new GateController(5000);
            System.out.println("[gate controller] listening on 127.0.0.1:5000");
        } catch (IOException e) {
            System.out.println("[gate controller] could not listen on 127.0.0.1:5000: " + e);
            return;
        }
        stubhost.AppHost.COMMANDS.put("plate", (host, args) -> {
            running.showPlate(args);
            System.out.println("[gate controller] ANPR camera sees: " + (args.isEmpty() ? "no vehicle" : args.toUpperCase()));
        });
    }

    /** Runs the controller on its own: java stubhost.devices.GateController [port] (5000 by default). */
    public static void main(String[] args) throws Exception {
        GateController c = new GateController(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        if (args.length > 1) c.showPlate(args[1]);
        System.out.println("[gate controller] listening on 127.0.0.1:" + c.port());
        Thread.currentThread().join();
    }
}
