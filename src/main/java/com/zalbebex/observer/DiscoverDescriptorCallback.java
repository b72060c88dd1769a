/*
 * Delivers the descriptors that NCDevice.discoverDescriptors finds for one characteristic UUID, or
 * an NCError.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattDescriptor;

import com.zalbebex.model.NCError;

import java.util.List;

public interface DiscoverDescriptorCallback {
    void successBlock(List<BluetoothGattDescriptor> descriptors);
    void errorBlock(NCError error);
}
