/*
 * Delivers the characteristics that NCDevice.discoverChannels finds for one service UUID, or an
 * NCError.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbebex.model.NCError;

import java.util.List;

public interface DiscoverChannelsCallback {
    void successBlock(List<BluetoothGattCharacteristic> characteristics);
    void errorBlock(NCError error);
}
