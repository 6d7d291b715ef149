package com.pelnonix.society.societyserviceprovider.BarrierUtility.Client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

/**
 * Brings the events of MyClient to the screen on the main thread: 0x64 connected, 0x190 could not
 * connect, 0x12c connection closed, 0x01 the server sent text (obj), 0x63 text was sent (obj).
 * CONNECT_STATUS tells MyClient whether it may write.
 */
public class MyClientHandler extends Handler {

    public static boolean CONNECT_STATUS = false;

    private final TextView tv_showMessage;

    public MyClientHandler(TextView tv_showMessage) {
        super(Looper.getMainLooper());
        this.tv_showMessage = tv_showMessage;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0x64:
                CONNECT_STATUS = true;
                tv_showMessage.append("Connected\n");
                break;
            case 0x190:
                CONNECT_STATUS = false;
                tv_showMessage.append("Connection failed\n");
                break;
            case 0x12c:
                CONNECT_STATUS = false;
                tv_showMessage.append("Disconnected\n");
                break;
            case 0x01:
                tv_showMessage.append("Received: " + msg.obj + "\n");
                break;
            case 0x63:
                tv_showMessage.append("Sent: " + msg.obj + "\n");
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
