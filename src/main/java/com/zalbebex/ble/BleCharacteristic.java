/*
 * Static helpers that queue single GATT operations on a connected BluetoothGatt: reading or
 * writing a characteristic, reading or writing a descriptor, and turning notifications or
 * indications on or off. Each operation first calls canReadWrite, then looks up the service, the
 * characteristic and, where needed, the descriptor by UUID. It returns an NCError naming the first
 * piece that is missing. A null return means only that Android accepted the request; the value or
 * outcome arrives later through the gatt's callback, not from these methods. No state is kept
 * between calls.
 */
package com.zalbebex.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zalbebex.model.NCError;
import com.zalbebex.util.AppConstants;
import com.zalbebex.util.AppMethods;
import com.zalbebex.util.ChekPermission;

import java.util.UUID;

public class BleCharacteristic {



    /**
     * Returns null once readCharacteristic has been queued. The read check is a bit test, so a
     * characteristic whose properties combine PROPERTY_READ with PROPERTY_NOTIFY still passes,
     * because the AND with PROPERTY_READ is nonzero.
     */
    public static NCError readCharacteristic(Context context, BluetoothGatt bluetooth_gatt, UUID service_uuid, UUID char_uuid){

        AppMethods.sendDebugText("Reading characteristic...");
        BluetoothGattCharacteristic characteristic=null;

        // The connection is checked before any lookup, so a null gatt never reaches getService
        // below.
        NCError nc_error=canReadWrite(context, bluetooth_gatt);
        if(nc_error!=null){
            return nc_error;
        }

        BluetoothGattService service=bluetooth_gatt.getService(service_uuid);
        if(service!=null){
            characteristic=service.getCharacteristic(char_uuid);

            if(characteristic!=null){

                boolean can_read = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
                if(can_read){

                    // A false return means the request was not started, so no read callback will
                    // follow for it; that is reported as s_error_read_failed.
                    boolean is_read=bluetooth_gatt.readCharacteristic(characteristic);
                    if(is_read){
                        return null;
                    }else{
                        return new NCError("Read failed", AppConstants.s_error_read_failed);
                    }
                }else{
                    return new NCError("Not found read property in "+characteristic.getUuid(), AppConstants.s_error_read_failed);
                }

            }else{
                return new NCError(char_uuid.toString()+ " characteristic not found", AppConstants.s_error_missing_characteristic);
            }
        }else{

            return new NCError(service_uuid.toString()+ " service not found", AppConstants.s_error_missing_service);
        }

    }


    /**
     * Uses the same lookup chain as readCharacteristic, extended to the descriptor; no property or
     * permission check is made before readDescriptor.
     */
    public static NCError readDescriptorValue(Context context, BluetoothGatt bluetooth_gatt, UUID service_uuid, UUID char_uuid, UUID descriptor_uuid){

        AppMethods.sendDebugText("Reading descriptor value...");
        BluetoothGattDescriptor descriptor=null;

        NCError nc_error=canReadWrite(context, bluetooth_gatt);
        if(nc_error!=null){
            return nc_error;
        }


        BluetoothGattService service=bluetooth_gatt.getService(service_uuid);
        if(service!=null){
            BluetoothGattCharacteristic characteristic=service.getCharacteristic(char_uuid);
            if(characteristic!=null){

                descriptor=characteristic.getDescriptor(descriptor_uuid);

                if(descriptor!=null) {

                    boolean is_read=bluetooth_gatt.readDescriptor(descriptor);

                    if(is_read){
                        return null;
                    }else{
                        return new NCError("Read descriptor fail", AppConstants.s_error_read_descriptor_fail);
                    }


                }else{
                    return new NCError(descriptor_uuid.toString()+ " descriptor not found", AppConstants.s_error_missing_descriptor);
                }


            }else{
                return new NCError(char_uuid.toString()+ " characteristic not found", AppConstants.s_error_missing_characteristic);
            }
        }else{

            return new NCError(service_uuid.toString()+ " service not found", AppConstants.s_error_missing_service);
        }
    }


    /**
     * A null value is rejected before the connection check, so a missing value is reported as
     * s_error_missing_data even when the device is disconnected.
     */
    public static NCError writeDescriptorValue(Context context, BluetoothGatt bluetooth_gatt, UUID service_uuid, UUID char_uuid, UUID descriptor_uuid, byte[] value){
        AppMethods.sendDebugText("writing descriptor value...");
        BluetoothGattDescriptor descriptor=null;

        if(value==null){
            return new NCError("Missing value", AppConstants.s_error_missing_data);
        }

        NCError nc_error=canReadWrite(context, bluetooth_gatt);
        if(nc_error!=null){
            return nc_error;
        }

        BluetoothGattService service=bluetooth_gatt.getService(service_uuid);
        if(service!=null){
            BluetoothGattCharacteristic characteristic=service.getCharacteristic(char_uuid);
            if(characteristic!=null){

                descriptor=characteristic.getDescriptor(descriptor_uuid);

                if(descriptor!=null) {

                    // The value is set on the descriptor object before queuing, because
                    // writeDescriptor sends whatever that object holds.
                    descriptor.setValue(value);
                    boolean is_write=bluetooth_gatt.writeDescriptor(descriptor);

                    if(is_write){
                        return null;
                    }else{
                        return new NCError("Write descriptor fail", AppConstants.s_error_write_descriptor_fail);
                    }

                }else{
                    return new NCError(descriptor_uuid.toString()+ " descriptor not found", AppConstants.s_error_missing_descriptor);
                }


            }else{
                return new NCError(char_uuid.toString()+ " characteristic not found", AppConstants.s_error_missing_characteristic);
            }
        }else{

            return new NCError(service_uuid.toString()+ " service not found", AppConstants.s_error_missing_service);
        }
    }


    /**
     * Same checks as writeDescriptorValue, with a null value rejected first, plus a write-property
     * check on the characteristic before its value is set and queued.
     */
    public static NCError writeCharcteristic(Context context, BluetoothGatt bluetooth_gatt, UUID service_uuid, UUID char_uuid, byte[] value, boolean writeWithResponse){

        AppMethods.sendDebugText("writing characteristic...");
        BluetoothGattCharacteristic characteristic=null;

        if(value==null){
            return new NCError("Missing value", AppConstants.s_error_missing_data);
        }

        NCError nc_error=canReadWrite(context, bluetooth_gatt);
        if(nc_error!=null){
            return nc_error;
        }


        BluetoothGattService service=bluetooth_gatt.getService(service_uuid);
        if(service!=null){
            characteristic=service.getCharacteristic(char_uuid);

            if(characteristic!=null){

                // Either write property is enough: if PROPERTY_WRITE is absent the check falls
                // back to PROPERTY_WRITE_NO_RESPONSE, so a characteristic that offers only
                // write-without-response passes whatever writeWithResponse says.
                boolean can_write = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;

                if(!can_write){
                    can_write = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                }

                if(can_write){

                    characteristic.setValue(value);

                    // Only the no-response case changes the write type; with writeWithResponse
                    // true the characteristic keeps its current write type, which may be one set
                    // by an earlier call on the same object.
                    if(!writeWithResponse){
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }

                    boolean is_write=bluetooth_gatt.writeCharacteristic(characteristic);
                    if(is_write){
                        return null;
                    }else{
                        return new NCError("Write failed", AppConstants.s_error_write_failed);
                    }

                }else{
                    return new NCError("Not found write property in "+characteristic.getUuid(), AppConstants.s_error_write_failed);
                }

            }else{
                return new NCError(char_uuid.toString()+ " characteristic not found", AppConstants.s_error_missing_characteristic);
            }
        }else{

            return new NCError(service_uuid.toString()+ " service not found", AppConstants.s_error_missing_service);
        }

    }

    /**
     * Writes the client configuration value to the given descriptor and toggles local notification
     * delivery for the characteristic; enable chooses between turning updates on and off.
     */
    public static NCError setDescriptorValue(Context context, BluetoothGatt bluetooth_gatt, UUID service_uuid, UUID char_uuid, UUID descriptor_uuid, boolean enable){

        AppMethods.sendDebugText("Subscribing...");
        BluetoothGattDescriptor descriptor=null;

        NCError nc_error=canReadWrite(context, bluetooth_gatt);
        if(nc_error!=null){
            return nc_error;
        }

        BluetoothGattService service=bluetooth_gatt.getService(service_uuid);
        if(service!=null){
            BluetoothGattCharacteristic characteristic=service.getCharacteristic(char_uuid);
            if(characteristic!=null){
                descriptor=characteristic.getDescriptor(descriptor_uuid);

                if(descriptor!=null) {

                    if(enable){
                        // This is exact equality, not a bit test, so the indication value is
                        // chosen only when INDICATE is the sole property. A characteristic with
                        // both NOTIFY and INDICATE, or INDICATE plus READ, gets the notification
                        // value instead.
                        if(characteristic.getProperties()==BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }else{
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }

                    }else{

                        // Both branches write the same disable value, so disabling does not depend
                        // on the property check.
                        if(characteristic.getProperties()==BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }else{
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                    }

                    // The descriptor write is queued first and setCharacteristicNotification is
                    // applied after it. Only the descriptor write's result decides the returned
                    // error; the boolean from setCharacteristicNotification is not checked.
                    boolean is_write=bluetooth_gatt.writeDescriptor(descriptor);
                    bluetooth_gatt.setCharacteristicNotification(characteristic, enable);

                    if(is_write){
                        return null;
                    }else{
                        return new NCError("Set descriptor fail", AppConstants.s_error_set_descriptor_fail);
                    }


                }else{
                    return new NCError(descriptor_uuid.toString()+ " descriptor not found", AppConstants.s_error_missing_descriptor);
                }
            }else{
                return new NCError(char_uuid.toString()+ " characteristic not found", AppConstants.s_error_missing_characteristic);
            }
        }else{

            return new NCError(service_uuid.toString()+ " service not found", AppConstants.s_error_missing_service);
        }
    }





    /**
     * Shared precondition for every operation above: it returns a not-connected NCError for a null
     * gatt or when ChekPermission reports the gatt's device as disconnected, and null when work
     * may go on. Both failures use the same message and code, so callers cannot tell them apart.
     */
    public static NCError canReadWrite(Context context, BluetoothGatt bluetooth_gatt){
        if(bluetooth_gatt==null){
            return new NCError("Device disconnected", AppConstants.s_error_not_connected);
        }

        if(!ChekPermission.isDeviceConnected(bluetooth_gatt.getDevice(), context)){
            return new NCError("Device disconnected", AppConstants.s_error_not_connected);
        }

        return null;

    }



}
