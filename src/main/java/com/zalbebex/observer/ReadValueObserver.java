/*
 * Pushes an updated characteristic value with its device; the NCError argument carries any
 * failure.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface ReadValueObserver {
    void didUpdateValue(NCDevice device, byte[] value, BluetoothGattCharacteristic characteristic, NCError error);
}
