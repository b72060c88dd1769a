/*
 * Reports a characteristic write, passing the device, the bytes written and any NCError.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface WriteValueObserver {
    void didWriteValue(NCDevice device, byte[] value, BluetoothGattCharacteristic characteristic, NCError error);
}
