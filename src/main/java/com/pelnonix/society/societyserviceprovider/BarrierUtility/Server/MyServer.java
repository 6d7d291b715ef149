/*
 * Runs a blocking TCP accept loop. Each accepted socket is added to the shared static
 * clientSockets list and served by its own ServerThread, and the handler is told when listening
 * starts. initServer must run off the UI thread; calling closeMyServer from another thread ends
 * the loop.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class MyServer {

    private MyServerHandler handler;// 定义Handler
    protected static ArrayList<Socket> clientSockets = new ArrayList<Socket>();
    private ServerSocket serverSocket;
    private boolean flag = true;

    // 构造函数
    MyServer(MyServerHandler handler){
        this.handler=handler;
    }

    // 关闭MyServer
    public void closeMyServer(){
        try {
            //关闭这个Socket
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0x190);
        }
    }

    // 初始化Server
    public void initServer(int port) throws IOException {
        // 创建对应的ServerSocket对象
        serverSocket = new ServerSocket(port);
        handler.sendEmptyMessage(0X64);

        // Closing serverSocket makes accept throw, which clears flag. Nothing sets flag back to
        // true, so a closed instance cannot loop again, and RfidTagger builds a new MyServer for
        // each start.
        while (flag) {
            try {
                Socket socket = serverSocket.accept(); // 接受来自客户端的Socket请求
                synchronized (clientSockets) {// 对clientSockets加锁
                    clientSockets.add(socket);
                }
                new Thread(new ServerThread(socket,handler)).start();
            } catch (Exception e) {
                e.printStackTrace();
                flag = false;
            }
        }
    }
}
