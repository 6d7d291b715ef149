package stubhost.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the barrier relay of the gate controller: a TCP listener on 127.0.0.1 that takes one
 * command line per connection ("open" or "close"), moves its barrier accordingly and answers with
 * one line saying what it did. Every command taken is kept in order for whoever started it.
 */
public class BarrierRelay implements AutoCloseable {
    private final ServerSocket server;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private volatile String state = "closed";

    /** Starts listening on 127.0.0.1 at the given port (0 picks a free one). */
    public BarrierRelay(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "barrier-relay");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Commands taken so far, in order. */
    public List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

    /** "open" or "closed". */
    public String state() { return state; }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                String cmd = in.readLine();
                String reply = handle(cmd == null ? "" : cmd.trim());
                OutputStream out = s.getOutputStream();
                out.write((reply + "\n").getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private String handle(String cmd) {
        String reply;
        if (cmd.equalsIgnoreCase("open")) {
            reply = state.equals("open") ? "Barrier already open" : "Barrier opened";
            state = "open";
        } else if (cmd.equalsIgnoreCase("close")) {
            reply = state.equals("closed") ? "Barrier already closed" : "Barrier closed";
            state = "closed";
        } else {
            reply = "Unknown command: " + cmd;
        }
        commands.add(cmd);
        System.out.println("[barrier relay] " + cmd + " -> " + reply);
        return reply;
    }

    @Override
    public void close() throws IOException { server.close(); }

    private static BarrierRelay running;

    /**
     * For the start command: runs the relay on 127.0.0.1 at the app's TCP port setting (9995 when
     * unset) and adds the command "barrier" (shows the barrier and the commands taken).
     */
    public static void plugIn() {
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("TCPPORT", android.content.Context.MODE_PRIVATE);
        int port;
        try {
            port = Integer.parseInt(prefs.getString("TCPPORT", "9995").trim());
            if (running == null) running = new BarrierRelay(port);
        } catch (Exception e) {
            System.out.println("[barrier relay] could not start: " + e);
            return;
        }
        System.out.println("[barrier relay] listening on 127.0.0.1:" + running.port());
        stubhost.AppHost.COMMANDS.put("barrier", (host, args) ->
                System.out.println("[barrier relay] barrier " + running.state() + ", commands taken: " + running.commands()));
    }

    /** Runs the relay on its own: java stubhost.devices.BarrierRelay [port] (9995 by default). */
    public static void main(String[] args) throws Exception {
        BarrierRelay relay = new BarrierRelay(args.length > 0 ? Integer.parseInt(args[0]) : 9995);
        System.out.println("[barrier relay] listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
