package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a barrier command ("open" or "close") to the relay of the gate controller. The controller's
 * address is the one saved as "ipaddress" in the "CCTV" preferences; the port is the TCP port saved
 * on MoreConfiguration ("TCPPORT", 9995 when unset). The command goes out as one line of text on a
 * background thread, and the relay's one-line answer is shown as a toast.
 */
public class SendCommandToRelay {

    public void OpenBarrier(Context context, final String command) {
        final Context appContext = context.getApplicationContext();
        SharedPreferences ip = context.getSharedPreferences("CCTV", Context.MODE_PRIVATE);
        final String ipaddress = ip.getString("ipaddress", null);
        if (ipaddress == null || ipaddress.trim().isEmpty()) {
            Toast.makeText(appContext, "Barrier IP not set", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("TCPPORT", Context.MODE_PRIVATE);
        final int port;
        try {
            port = Integer.parseInt(prefs.getString("TCPPORT", "9995").trim());
        } catch (NumberFormatException e) {
            Toast.makeText(appContext, "Invalid Port No", Toast.LENGTH_SHORT).show();
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ipaddress.trim(), port), 4000);
                    socket.setSoTimeout(4000);
                    OutputStream out = socket.getOutputStream();
                    out.write((command + "\n").getBytes("UTF-8"));
                    out.flush();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    reply = in.readLine();
                    if (reply == null) {
                        reply = "Barrier did not answer";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    reply = "Barrier not reachable";
                }
                final String message = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
