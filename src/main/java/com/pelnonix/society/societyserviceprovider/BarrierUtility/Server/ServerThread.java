package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one client of MyServer: reads what the client sends and hands it to the handler as
 * MyServerHandler.MESSAGE until the client closes. The instance made without a socket only closes
 * every client (closeAll) or writes to all of them (writeAll).
 */
public class ServerThread implements Runnable {

    private Socket socket;
    private MyServerHandler handler;

    ServerThread() {
    }

    ServerThread(Socket socket, MyServerHandler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    @Override
    public void run() {
        String client = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        Message.obtain(handler, MyServerHandler.CLIENT_IN, client).sendToTarget();
        try {
            InputStreamReader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                String text = new String(buffer, 0, length);
                Message.obtain(handler, MyServerHandler.MESSAGE, text).sendToTarget();
            }
        } catch (IOException e) {
            // the client or the server closed the socket
        } finally {
            synchronized (MyServer.clientSockets) {
                MyServer.clientSockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Message.obtain(handler, MyServerHandler.CLIENT_OUT, client).sendToTarget();
        }
    }

    // 关闭所有客户端连接
    public void closeAll() {
        synchronized (MyServer.clientSockets) {
            for (Socket client : MyServer.clientSockets) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 向所有客户端写数据 (call off the main thread)
    public void writeAll(String text, MyServerHandler handler) {
        synchronized (MyServer.clientSockets) {
            for (Socket client : MyServer.clientSockets) {
                try {
                    OutputStream out = client.getOutputStream();
                    out.write(text.getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Message.obtain(handler, MyServerHandler.SENT, text).sendToTarget();
    }
}
