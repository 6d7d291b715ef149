/*
 * Connects to a TCP server, reads from the socket on the calling thread, and reports each event to
 * a MyClientHandler as a Message. connect opens the socket and its streams and sets flag before it
 * enters readLoop, so connect blocks until the link ends. writeServer and closeAll run from other
 * threads and use the same socket, streams and flag.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Client;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MyClient {
    // 定义Handler
    private MyClientHandler handler;
    // 定义Message
    private Message msg;
    // 定义Socket
    private Socket socket;
    // 定义输入输出流
    private InputStream In;
    private OutputStream Out;
    // 定义flag控制线程
    private boolean flag = false;

    // 构造函数
    MyClient(MyClientHandler handler) {
        this.handler = handler;
    }

    // 循环接收数据
    void readLoop() {
        int length = 0;
        byte[] inputByte = null;
        while (flag) {
            try {
                // 初始化inputByte
                inputByte = new byte[1024];
                // read blocks until data arrives. A result of -1 means the server closed its side,
                // which ends the loop and releases the socket.
                if ((length = In.read(inputByte)) == -1)  {
                    flag = false;
                    handler.sendEmptyMessage(0x12c);
                    closeAll();
                } else {
                    // Only the bytes actually read are decoded, so a 5-byte read gives a 5-byte
                    // string rather than 1024 bytes with trailing zeros. Each read becomes one
                    // message, so message boundaries follow reads and not the server's writes.
                    byte[] recARR = new byte[length];
                    System.arraycopy(inputByte, 0, recARR, 0, length);
                    String msgText = new String(recARR, "UTF-8");
                    msg = new Message();
                    msg.what = 0x01;
                    msg.obj = msgText;
                    handler.sendMessage(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
                flag = false;
                handler.sendEmptyMessage(0x12c);
            }
        }
    }

    // 关闭客户端所有连接
    public void closeAll() {
        try {
            // Clearing flag stops readLoop. Closing the socket also makes a blocked read throw,
            // and readLoop catches that.
            flag = false;
            if (socket != null) {
                socket.close();
            }
            if (In != null) {
                In.close();
            }
            if (Out != null) {
                Out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 连接Server并且接收来自Server端的消息
    public void connect(String IPAddress, int serverPort) {
        try {
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(IPAddress, serverPort);
            // Waits up to 4000 ms for the connection; a timeout or refusal goes to the catch
            // below.
            socket.connect(socketAddress, 4000);
            In = socket.getInputStream();
            Out = socket.getOutputStream();
            handler.sendEmptyMessage(0x64);
            flag = true;
            this.readLoop();
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
            handler.sendEmptyMessage(0x190);
        }
    }

    // 写数据
    public void writeServer(String sendText) {
        try {
            // Both this client's flag and the shared static connection status must be true.
            // Otherwise the text is dropped and no message is sent.
            if (flag && MyClientHandler.CONNECT_STATUS) {
                byte[] sendByte = sendText.getBytes();
                Out.write(sendByte);
                Out.flush();

                msg = new Message();
                msg.what = 0x63;
                msg.obj = sendText;
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
            handler.sendEmptyMessage(0x12c);
        }
    }

}
