// Stand-in for com.dantsu.escposprinter's BluetoothPrintersConnections (the library is not served): finds
// the paired Bluetooth printers. Only selectFirstPaired(), which V2PrintBill calls, is here.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothPrintersConnections {

    /**
     * A connection to the first paired device that is a printer (major class imaging, or a device
     * that does not tell its class), or null when Bluetooth is off or no printer is paired.
     */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            return null;
        }
        if (bonded == null) return null;
        for (BluetoothDevice device : bonded) {
            BluetoothClass cls = device.getBluetoothClass();
            if (cls == null || cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                return new BluetoothConnection(device);
            }
        }
        return null;
    }
}
