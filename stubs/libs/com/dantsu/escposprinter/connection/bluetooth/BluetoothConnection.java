// Stand-in for com.dantsu.escposprinter's Bluetooth connection (the library is not served): an RFCOMM
// (serial port profile) link to one paired printer, carrying the bytes EscPosPrinter sends.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void connect() throws IOException {
        if (socket != null) return;
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        out = socket.getOutputStream();
    }

    /**
     * Bytes go straight to the socket stream here, while the library's write buffers them until
     * send() pushes them out.
     */
    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    public void send() throws IOException {
        out.flush();
    }

    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
