/*
 * Returns services from NCDevice.discover or discoverServices, or an NCError on failure.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattService;

import com.zalbebex.model.NCError;

import java.util.List;

public interface DiscoverServicesCallback {
    void successBlock(List<BluetoothGattService> services);
    void errorBlock(NCError error);
}
