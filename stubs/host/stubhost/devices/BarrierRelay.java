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
    private ServerSocket server;
    private final int port;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private volatile String state = "closed";

    /** Starts listening on 127.0.0.1 at the given port (0 picks a free one). */
    public BarrierRelay(int port) throws IOException {
        listen(port);
        this.port = server.getLocalPort();
    }

    private void listen(int port) throws IOException {
        ServerSocket s = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        server = s;
        Thread t = new Thread(() -> serve(s), "barrier-relay");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return port; }

    /** Commands taken so far, in order. */
    public List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

    /** "open" or "closed". */
    public String state() { return state; }

    private void serve(ServerSocket server) {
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
    private static int rfidScreens;

    /**
     * For the start command: runs the relay on 127.0.0.1 at the app's TCP port setting (9995 when
     * unset) and adds the command "barrier" (shows the barrier and the commands taken). On a phone the
     * relay is another machine; here it shares 127.0.0.1 with the app, so while one of the app's RFID
     * server screens (RfidTagger, RfidReaderTcpServer) is open, its own server takes that port and the
     * relay gives it up, taking it back once the screen is gone.
     */
    public static void plugIn() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = app.getSharedPreferences("TCPPORT", android.content.Context.MODE_PRIVATE);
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
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(android.app.Activity a, android.os.Bundle b) {
                if (!rfidServer(a) || rfidScreens++ > 0) return;
                try {
                    running.close();
                    System.out.println("[barrier relay] gives up 127.0.0.1:" + running.port() + " while the app's RFID server is open");
                } catch (IOException e) {
                    System.out.println("[barrier relay] " + e);
                }
            }

            @Override
            public void onActivityPostDestroyed(android.app.Activity a) {
                if (!rfidServer(a) || --rfidScreens > 0) return;
                // the app's server socket is freed only when its accept thread wakes: tries for a short while
                for (long until = System.currentTimeMillis() + 5000; ; ) {
                    try {
                        running.listen(running.port());
                        System.out.println("[barrier relay] listening on 127.0.0.1:" + running.port() + " again");
                        return;
                    } catch (IOException e) {
                        if (System.currentTimeMillis() > until) { System.out.println("[barrier relay] could not take its port back: " + e); return; }
                        try { Thread.sleep(50); } catch (InterruptedException stop) { return; }
                    }
                }
            }

            boolean rfidServer(android.app.Activity a) {
                String n = a.getClass().getSimpleName();
                return n.equals("RfidTagger") || n.equals("RfidReaderTcpServer");
            }

            @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityResumed(android.app.Activity a) {}
            @Override public void onActivityPaused(android.app.Activity a) {}
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
            @Override public void onActivityDestroyed(android.app.Activity a) {}
        });
    }

    /** Runs the relay on its own: java stubhost.devices.BarrierRelay [port] (9995 by default). */
    public static void main(String[] args) throws Exception {
        BarrierRelay relay = new BarrierRelay(args.length > 0 ? Integer.parseInt(args[0]) : 9995);
        System.out.println("[barrier relay] listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
