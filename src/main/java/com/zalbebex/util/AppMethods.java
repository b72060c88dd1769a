/*
 * Provides stateless static helpers for the Bluetooth code: broadcasting debug text to the log
 * observers kept in NCBluetoothManager's static list, finding a GATT service by UUID, rejecting
 * null arguments, turning a GATT status into an NCError with readable text, and averaging RSSI
 * readings. None of them keeps state of its own, and only sendDebugText reads shared state.
 */
package com.zalbebex.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.zalbebex.NCBluetoothManager;
import com.zalbebex.model.NCError;

import java.util.ArrayList;
import java.util.List;

public class AppMethods {

    /**
     * Calls debug on each registered observer in list order; with an empty list nothing happens.
     */
    public static void sendDebugText(String str){

        for(int i=0;i< NCBluetoothManager.s_log_observer_arraylist.size();i++){
            NCBluetoothManager.s_log_observer_arraylist.get(i).debug(str);
        }
    }

    /**
     * Compares UUID strings lower-cased on both sides, so an upper-case UUID still matches. It
     * stops at the first match and appends only that service to foundServices, without clearing
     * what is already there. On no match it returns false and leaves the list untouched.
     */
    public static boolean isContainServiceList(List<BluetoothGattService> gattServices, String uuid, ArrayList<BluetoothGattService> foundServices) {


        for (int k = 0; k < gattServices.size(); k++) {
            String serviceUuid = gattServices.get(k).getUuid().toString().toLowerCase();
            if (serviceUuid.equals(uuid.toLowerCase())) {
                foundServices.add(gattServices.get(k));
                return true;
            }
        }
        return false;
    }

    /**
     * The message is the given name plus a fixed suffix, for example checkNull(gatt, "gatt")
     * throws with "gatt must not be null".
     */
    public static void checkNull(Object data, String errorString) throws IllegalArgumentException {
        if (null == data) {
            throw new IllegalArgumentException(errorString + " must not be null");
        }
    }

    /**
     * Eight listed GATT status constants get a specific text. Any other value, including
     * GATT_SUCCESS, falls through to the generic "BluetoothGatt error", and the status is kept as
     * the error's code either way.
     */
    public static NCError getErrorOfBluetoothGatt(int status) {

        if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED)
            return new NCError(
                    "GATT read operation is not permitted",
                    status
            );
        else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            return new NCError(
                    "GATT write operation is not permitted",
                    status
            );
        else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
            return new NCError(
                    "Insufficient authentication for a given operation",
                    status
            );
        else if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED)
            return new NCError(
                    "The given request is not supported",
                    status
            );
        else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
            return new NCError(
                    "Insufficient encryption for a given operation",
                    status
            );
        else if (status == BluetoothGatt.GATT_INVALID_OFFSET)
            return new NCError(
                    "A read or write operation was requested with an invalid offset",
                    status
            );
        else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
            return new NCError(
                    "A write operation exceeds the maximum length of the attribute",
                    status
            );
        else if (status==BluetoothGatt.GATT_CONNECTION_CONGESTED)
            return new NCError(
                    "A remote device connection is congested",
                    status
            );
        else
            return new NCError(
                    "BluetoothGatt error",
                    status
            );

    }


    /**
     * Sums in int and uses integer division, which truncates toward zero: readings -60, -61 and
     * -63 sum to -184, and -184 / 3 gives -61. An empty list makes the division by zero throw
     * ArithmeticException.
     */
    public static int getAverageRssi(ArrayList<Integer> arrayList) {
        int rssi = 0;
        for (int k = 0; k < arrayList.size(); k++) {
            rssi = rssi + arrayList.get(k);
        }
        rssi = rssi / arrayList.size();
        return rssi;
    }





}
