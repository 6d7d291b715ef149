/*
 * Runs the reader's server from one screen. onCreate hands the views to a MyServerHandler and
 * starts a MyServer on a background thread. The static MyServerHandler.CONNECT_STATUS is set by
 * the handler when the server listens, and it decides whether the monitor button starts or stops
 * the server. Connected sockets sit in the shared MyServer.clientSockets list, which the
 * socketless ServerThread writes to or closes. Stopping posts the closed message, clears the
 * status, closes the server and every client, and then empties the list. onDestroy runs the same
 * stop.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.R;

import java.io.IOException;

/**
 * The TCP server that the gate's RFID reader connects to. It listens on this device's address at
 * the port saved on MoreConfiguration ("TCPPORT", 9995 when unset), lists the connected readers,
 * shows the last tag id read and can send a line of text to the readers. The monitor button
 * stops and restarts the server.
 */
public class RfidReaderTcpServer extends AppCompatActivity {
    private MyServerHandler handler;
    private ServerThread serverThread;
    private MyServer myServer;

    private TextView et_port, tv_showClient, tv_showMessage, tv_ip;
    private EditText et_message;
    private Button bt_monitor, bt_send;

    /**
     * The first printed part is the lowest byte, and each higher byte is shifted down and masked.
     * For example, 0x0101A8C0 gives 192.168.1.1. A zero address, meaning no Wi-Fi address, shows
     * the loopback address instead.
     */
    private String GetLocalIP() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        if (ipAddress == 0) {
            return "127.0.0.1";
        }
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    public void initiateTCPServer() {
        if (!MyServerHandler.CONNECT_STATUS) {
            final String port = readsTCPPort().trim();
            // Only digits pass, so an empty or signed value is refused here. A digit string too
            // long for an int still passes: Integer.valueOf then throws NumberFormatException, an
            // IllegalArgumentException, which the thread below catches.
            if (!port.matches("[0-9]+")) {
                Toast.makeText(this, "Please enter the port in More Configuration", Toast.LENGTH_LONG).show();
                return;
            }
            // A new MyServer is made on each start and given the handler, so its events reach this
            // screen.
            myServer = new MyServer(handler);
            // accept() blocks, so the server runs on its own thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        myServer.initServer(Integer.valueOf(port));
                    } catch (IOException | IllegalArgumentException e) {
                        // Both failures post 0x190, which the handler shows as a server error and
                        // which leaves CONNECT_STATUS false.
                        e.printStackTrace();
                        handler.sendEmptyMessage(0x190);
                    }
                }
            }).start();
        } else {
            stopServer();
        }
    }

    void stopServer() {
        // When handled on the main thread, 0X12C resets the monitor button, disables sending and
        // empties the client list view.
        handler.sendEmptyMessage(0X12C);
        // cleared now, not when the message is handled: a screen made at once after this one
        // (a rotation) must start its own server
        MyServerHandler.CONNECT_STATUS = false;
        // myServer stays null if no start ever got past the port check.
        if (myServer != null) {
            myServer.closeMyServer();
        }
        // Closing each socket ends that client's ServerThread read loop. The loop's finally then
        // removes the socket and posts CLIENT_OUT.
        serverThread.closeAll();
        MyServer.clientSockets.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid_reader_tcp_server);

        et_port = (TextView) findViewById(R.id.m_et_port);
        et_message = (EditText) findViewById(R.id.m_et_message);
        bt_monitor = (Button) findViewById(R.id.m_bt_monitor);
        bt_send = (Button) findViewById(R.id.m_bt_send);
        tv_showClient = (TextView) findViewById(R.id.m_tv_showClient);
        tv_showMessage = (TextView) findViewById(R.id.m_tv_showMessage);
        tv_ip = (TextView) findViewById(R.id.m_tv_ipShow);
        // Lets the client list and the message view scroll once their text is longer than the
        // view.
        tv_showMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_showClient.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The handler and serverThread must exist before initiateTCPServer runs at the end of
        // onCreate and before either button is tapped.
        handler = new MyServerHandler(this, tv_showClient, tv_showMessage, bt_monitor, bt_send);
        serverThread = new ServerThread();

        tv_ip.setText(GetLocalIP());
        // Only shows the saved port. Starting always reads the preference again, not this view.
        et_port.setText(readsTCPPort());
        bt_send.setEnabled(false);

        bt_monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateTCPServer();
            }
        });

        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = et_message.getText().toString();
                // Checked on the main thread before any thread is started, so an empty message or
                // an empty client list only shows a toast.
                if (text.isEmpty() || MyServer.clientSockets.isEmpty()) {
                    Toast.makeText(RfidReaderTcpServer.this, "No reader connected or nothing to send", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Socket writes are network I/O, which Android does not allow on the main thread.
                // writeAll reports SENT through the handler when it finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serverThread.writeAll(text, handler);
                    }
                }).start();
                et_message.setText("");
            }
        });

        // The server starts as soon as the screen opens, unless CONNECT_STATUS is still true, in
        // which case this call stops it.
        initiateTCPServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server and drops every client when the screen goes away.
        stopServer();
    }

    /**
     * The preference file and the key have the same name. The default is returned as text, so it
     * goes through the same digit check as a stored value.
     */
    public String readsTCPPort() {
        SharedPreferences sp = this.getSharedPreferences("TCPPORT", MODE_PRIVATE);
        return sp.getString("TCPPORT", "9995");
    }
}
