package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Brings the events of MyServer and its ServerThreads to the screen on the main thread.
 * 0x64: the server listens; 0x12C: the server was closed; 0x190: the server failed;
 * CLIENT_IN / CLIENT_OUT: a client (the RFID reader) connected or left, obj is its address;
 * MESSAGE: a client sent text, obj is the text (the reader sends the tag ids it reads);
 * SENT: text went out to the clients.
 * CONNECT_STATUS tells whether a server is listening.
 */
public class MyServerHandler extends Handler {

    public static final int MESSAGE = 0x01;
    public static final int SENT = 0x63;
    public static final int CLIENT_IN = 0x65;
    public static final int CLIENT_OUT = 0x66;

    public static boolean CONNECT_STATUS = false;

    private final Activity activity;
    private final TextView tv_showClient, tv_showMessage;
    private final Button bt_monitor, bt_send;

    public MyServerHandler(Activity activity, TextView tv_showClient, TextView tv_showMessage,
                           Button bt_monitor, Button bt_send) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.tv_showClient = tv_showClient;
        this.tv_showMessage = tv_showMessage;
        this.bt_monitor = bt_monitor;
        this.bt_send = bt_send;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0x64:
                CONNECT_STATUS = true;
                bt_monitor.setText("Stop Server");
                bt_send.setEnabled(true);
                Toast.makeText(activity, "Server started", Toast.LENGTH_SHORT).show();
                break;
            case 0x12C:
                CONNECT_STATUS = false;
                bt_monitor.setText("Start Server");
                bt_send.setEnabled(false);
                tv_showClient.setText("");
                break;
            case 0x190:
                CONNECT_STATUS = false;
                bt_monitor.setText("Start Server");
                bt_send.setEnabled(false);
                Toast.makeText(activity, "Server error, check the port", Toast.LENGTH_SHORT).show();
                break;
            case CLIENT_IN:
                tv_showClient.append(msg.obj + "\n");
                break;
            case CLIENT_OUT:
                tv_showClient.setText(tv_showClient.getText().toString().replace(msg.obj + "\n", ""));
                break;
            case MESSAGE:
                // Shows the last tag id of what arrived; RfidTagger stores the text shown here.
                String[] lines = String.valueOf(msg.obj).trim().split("\\s*[\\r\\n]+\\s*");
                String last = lines[lines.length - 1];
                if (!last.isEmpty()) {
                    tv_showMessage.setText(last);
                }
                break;
            case SENT:
                Toast.makeText(activity, "Sent: " + msg.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
