/*
 * Answers yes-or-no questions about the platform before Bluetooth work: whether Bluetooth is on,
 * whether BLE is supported, whether GPS location is on, whether fine location permission is
 * granted, and whether a given device has a GATT connection. Each method queries a system service
 * or the package manager of the given Context and keeps no state.
 */
package com.zalbebex.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class ChekPermission {

    public static  boolean checkBluetoothOnOff(Context context){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // getAdapter returns null on a device without Bluetooth, which counts as off.
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
            // Bluetooth is not enabled
        }
    }

    /**
     * Reads the FEATURE_BLUETOOTH_LE system feature, which says the hardware supports BLE, not
     * that Bluetooth is currently switched on.
     */
    public static  boolean checkBleSupport(Context context){
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return  true;
        }
        return false;
    }

    /**
     * Only the GPS provider counts, so a device with network location on but GPS off gets false.
     * Any exception from the query also leaves the result false.
     */
    public static boolean isLocationOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled) {
            return false;
        }
        return true;
    }



    /**
     * Checks ACCESS_FINE_LOCATION only, so an app that holds just coarse location gets false.
     */
    public static boolean checkLocationPermission(Context context){
        int per_fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (per_fine != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        return true;
    }

    public static boolean isDeviceConnected(BluetoothDevice activeDevice, Context context){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Asks about the GATT profile only. Connecting and disconnecting states count as not
        // connected, and only STATE_CONNECTED returns true.
        if (bluetoothManager.getConnectionState(activeDevice,
                BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED) {
           return true;
        }
        return false;
    }





}
