/*
 * An instance drives one Bluetooth LE GATT session for an NCDevice. connectToDevice starts a
 * thread whose run() opens the GATT client with gatt_callback. Each request method records an
 * action_type and its callback, starts a timeout timer, and then issues the request. gatt_callback
 * sends each answer to the stored callback and to the static observer lists in NCBluetoothManager.
 * Every request overwrites the shared callback fields and the single timer, so a caller must wait
 * for one answer before issuing the next request. A successful connect also starts an RSSI poll
 * every 1.5 s whose readings are averaged in groups of ten.
 */
package com.zalbebex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.zalbebex.NCBluetoothManager;
import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.CompleteCallback;
import com.zalbebex.observer.DiscoverChannelsCallback;
import com.zalbebex.observer.DiscoverDescriptorCallback;
import com.zalbebex.observer.DiscoverServicesCallback;
import com.zalbebex.observer.ReadValueCallback;
import com.zalbebex.util.AppConstants;
import com.zalbebex.util.AppMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements Runnable so that opening the connection happens on its own thread, while the request
 * methods, gatt_callback and the timer tasks all read and write the fields below.
 */
public class ConnectDeviceActor implements Runnable{
    private  BluetoothDevice bluetooth_device = null;
    private BluetoothGatt bluetooth_gatt = null;
    private Thread thread=null;
    private CompleteCallback complete_callback=null;
    private DiscoverServicesCallback discover_callback=null;
    private DiscoverChannelsCallback discover_characteristic_callback=null;
    private DiscoverDescriptorCallback discover_descriptor_callback=null;
    private ReadValueCallback get_value_callback=null;
    /**
     * Timeout in seconds for the connect attempt; startTimer multiplies it by 1000, and -1 turns
     * the timeout off.
     */
    private long connect_timeout=40;
    private NCDevice nc_device=null;
    private Context context=null;
    /**
     * The single pending-request timeout; startTimer cancels it before creating another, so only
     * the most recent request can time out.
     */
    private Timer timer=null;
    /**
     * Task of the current timer, rebuilt by initializeTimerTask for each request so that it
     * carries that request's message.
     */
    private TimerTask timer_task=null;
    /**
     * All four discovery kinds call discoverServices and land in the same onServicesDiscovered, so
     * this string is the only way that handler can tell them apart.
     */
    private String action_type="";

    /**
     * Required services for discoverServices; the caller's list reference is stored as is, so
     * later changes to that list are seen here.
     */
    private ArrayList<UUID> service_uuids=new ArrayList<UUID>();
    /**
     * Target service for discoverCharacteristics, compared case-insensitively as a string.
     */
    private UUID service_uuid_for_char = null;
    /**
     * Target characteristic for discoverDescriptor, searched for across every discovered service.
     */
    private UUID char_uuid_for_desc = null;

    /**
     * Returns at once; the outcome reaches connect_callback later, either from
     * onConnectionStateChange or from the "Connection time out" timer. The device's current GATT
     * client is copied here so that run() can close it before opening a new one, and any earlier
     * connect thread is interrupted before the new one starts.
     */
    public void connectToDevice(NCDevice device, CompleteCallback connect_callback, long timeout_seconds, Context context) {
        AppMethods.sendDebugText("connecting...");
        this.bluetooth_device=device.getPeripheral();
        this.complete_callback=connect_callback;
        this.bluetooth_gatt=device.getBluetoothGatt();
        this.connect_timeout=timeout_seconds;
        this.context=context;
        this.nc_device=device;
        stopThread();
        startThread();
    }

    /**
     * Runs synchronously on the caller's thread and uses the passed callback directly, not
     * gatt_callback. When the device has no GATT client, neither callback block runs and the state
     * remains "Disconnecting".
     */
    public void disconnectDevice(NCDevice device, CompleteCallback disconnect_callback) {
        AppMethods.sendDebugText("disconnecting...");
        this.bluetooth_gatt=device.getBluetoothGatt();
        this.complete_callback=disconnect_callback;
        this.nc_device=device;
        nc_device.setDevice_state("Disconnecting");
        try {
            if (this.bluetooth_gatt != null) {
                bluetooth_gatt.disconnect();
                // close() follows disconnect() so that the client's resources are released; the
                // device then forgets the client, which also makes the RSSI poll stop itself.
                bluetooth_gatt.close();
                nc_device.setIs_connected(false);
                nc_device.setDevice_state("Disconnected");
                nc_device.setBluetoothGatt(null);
                disconnect_callback.successBlock();
                AppMethods.sendDebugText("disconnected");
            }
        }
        catch(Exception e) {
            // On failure the error goes to the passed callback once, and the debug log records it.
            disconnect_callback.errorBlock(new NCError(e.getMessage(),AppConstants.s_error_exception));
            AppMethods.sendDebugText("Disconnect error:"+e.getMessage());
        }

    }

    /**
     * Requests discovery of every service; onServicesDiscovered stores the full list on the device
     * and passes it to discover_callback.
     */
    public void discover(NCDevice nc_device, DiscoverServicesCallback discover_callback) {
        AppMethods.sendDebugText("discovering start");
        this.action_type="discover";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.discover_callback=discover_callback;
        startTimer(nc_device.getTimeout(),"Discover time out");
        bluetooth_gatt.discoverServices();
    }

    /**
     * Succeeds only if every listed UUID is among the discovered services, and the result holds
     * just those matches. An empty list therefore succeeds with an empty result.
     */
    public void discoverServices(NCDevice nc_device, ArrayList<UUID> service_uuids, DiscoverServicesCallback discover_callback) {
        AppMethods.sendDebugText("discovering services start");
        this.action_type="discoverServices";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.discover_callback=discover_callback;
        this.service_uuids=service_uuids;
        startTimer(nc_device.getTimeout(),"Discover services time out");
        bluetooth_gatt.discoverServices();
    }

    /**
     * Runs a full service discovery and then keeps the characteristics of the first service whose
     * UUID matches service_uuid.
     */
    public void discoverCharacteristics(NCDevice nc_device, UUID service_uuid, DiscoverChannelsCallback discover_characteristic_callback) {
        AppMethods.sendDebugText("discovering characteristics for "+service_uuid+" service of device "+nc_device.getPeripheral_uuid());
        this.action_type="discoverCharacteristics";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.discover_characteristic_callback=discover_characteristic_callback;
        this.service_uuid_for_char=service_uuid;
        startTimer(nc_device.getTimeout(),"Discover Characteristic time out");
        bluetooth_gatt.discoverServices();
    }

    /**
     * Runs a full service discovery, then returns the descriptors of the first characteristic, in
     * any service, whose UUID matches char_uuid.
     */
    public void discoverDescriptor(NCDevice nc_device, UUID char_uuid, DiscoverDescriptorCallback discover_descriptor_callback) {
        AppMethods.sendDebugText("discovering descriptors for"+char_uuid+" characteristic of device "+nc_device.getPeripheral_uuid());
        this.action_type="discoverDescriptor";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.discover_descriptor_callback =discover_descriptor_callback;
        this.char_uuid_for_desc=char_uuid;
        startTimer(nc_device.getTimeout(),"Discover descriptor time out");
        bluetooth_gatt.discoverServices();

    }

    /**
     * The answer arrives in onCharacteristicRead, which passes the bytes both to
     * get_value_callback and to every read observer.
     */
    public void readValue(NCDevice nc_device,UUID service_uuid,UUID char_uuid,ReadValueCallback get_value_callback) {
        AppMethods.sendDebugText("reading "+char_uuid+" characteristic value of device "+nc_device.getPeripheral_uuid());
        this.action_type="readValue";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.get_value_callback=get_value_callback;
        // readValue uses this.context, which is set only by connectToDevice, so a read needs a
        // prior connect on this actor.
        // The timer starts before the request, since the answer may arrive before the request
        // call returns.
        startTimer(nc_device.getTimeout(),"Read value time out");
        NCError error=BleCharacteristic.readCharacteristic(this.context,nc_device.getBluetoothGatt(),service_uuid,char_uuid);
        if(error!=null){
            // If the read cannot be issued, the timer is stopped and the error is reported at once.
            stoptimertask();
            sendErrorBlockGetValue(error);
        }
    }

    /**
     * The answer arrives in onDescriptorRead, which reports only to get_value_callback and not to
     * the observers.
     */
    public void readDescriptorValue(NCDevice nc_device,UUID service_uuid,UUID char_uuid,UUID desc_uuid,ReadValueCallback get_value_callback) {
        AppMethods.sendDebugText("reading "+desc_uuid+" descriptor value of device "+nc_device.getPeripheral_uuid());
        this.action_type="readDescriptorValue";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.get_value_callback=get_value_callback;
        startTimer(nc_device.getTimeout(),"Read descriptor value time out");
        NCError error=BleCharacteristic.readDescriptorValue(this.context,nc_device.getBluetoothGatt(),service_uuid,char_uuid,desc_uuid);
        if(error!=null){
            stoptimertask();
            sendErrorBlockGetValue(error);
        }

    }

    public void write(NCDevice nc_device,UUID service_uuid,UUID char_uuid,byte[] value,boolean with_response,CompleteCallback complete_callback) {
        AppMethods.sendDebugText("writing value to "+char_uuid+" characteristic of device "+nc_device.getPeripheral_uuid());
        this.action_type="write";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.complete_callback=complete_callback;
        // A write without response starts no timeout, so its only completion signals are the error
        // returned by the helper or a later onCharacteristicWrite.
        if(with_response) {
            startTimer(nc_device.getTimeout(), "write value time out");
        }
        NCError error=BleCharacteristic.writeCharcteristic(this.context,nc_device.getBluetoothGatt(),service_uuid,char_uuid,value,with_response);
        if(error!=null){
            stoptimertask();
            sendErrorBlock(error);
        }
    }

    /**
     * Completion comes from onDescriptorWrite through complete_callback, or from the "Write
     * descriptor value time out" timer.
     */
    public void writeDescriptorValue(NCDevice nc_device,UUID service_uuid,UUID char_uuid,UUID desc_uuid,byte[] value,CompleteCallback complete_callback) {
        AppMethods.sendDebugText("writing value to "+desc_uuid+" descriptor of device "+nc_device.getPeripheral_uuid());
        this.action_type="writeDescriptorValue";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.complete_callback=complete_callback;
        startTimer(nc_device.getTimeout(),"Write descriptor value time out");
        NCError error=BleCharacteristic.writeDescriptorValue(this.context,nc_device.getBluetoothGatt(),service_uuid,char_uuid,desc_uuid,value);
        if(error!=null){
            stoptimertask();
            sendErrorBlock(error);
        }
    }

    /**
     * The enable flag goes to the helper as is; the result is reported through complete_callback,
     * as for writes, or by the "Subscribe time out" timer.
     */
    public void subscribe(NCDevice nc_device, UUID service_uuid, UUID char_uuid, UUID desc_uuid, boolean enable, CompleteCallback complete_callback) {
        AppMethods.sendDebugText("subscribing value of "+desc_uuid+" descriptor of device "+nc_device.getPeripheral_uuid());
        this.action_type="subscribe";
        bluetooth_gatt=nc_device.getBluetoothGatt();
        this.complete_callback=complete_callback;
        startTimer(nc_device.getTimeout(),"Subscribe time out");
        NCError error=BleCharacteristic.setDescriptorValue(this.context,nc_device.getBluetoothGatt(),service_uuid,char_uuid,desc_uuid,enable);
        if(error!=null){
            stoptimertask();
            sendErrorBlock(error);
        }

    }


    /**
     * Public so that run() can pass it to connectGatt. Each handler first stores the gatt it
     * receives on nc_device, so the device always holds the client the stack last reported
     * through.
     */
    public BluetoothGattCallback gatt_callback=new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AppMethods.sendDebugText("BluetoothGattCallback==> onConnectionStateChange status: "+status+", newState: "+newState+", NCDevice: "+gatt.getDevice().getAddress());
            // Stops the "Connection time out" timer for any state change, whether the connection
            // succeeded or dropped.
            stoptimertask();
            nc_device.setBluetoothGatt(gatt);
            if(newState == BluetoothGatt.STATE_CONNECTED){
                nc_device.setIs_connected(true);
                nc_device.setDevice_state("Connected");
                sendSuccessBlock();
                AppMethods.sendDebugText("BluetoothGattCallback onConnectionStateChange: STATE_CONNECTED");
                sendConnectDisconnectObcerver(true);
                // The RSSI poll is tied to the connection: it is started here and cancelled in
                // both disconnect branches below.
                startTimerRssi();
            }else if(newState == BluetoothGatt.STATE_DISCONNECTED){
                nc_device.setIs_connected(false);
                nc_device.setDevice_state("Disconnected");
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Programmatically disconnected
                    sendErrorBlock(new NCError("Programmatically disconnected", status));
                } else if (status == 0x08) {
                    // Device went out of range
                    sendErrorBlock(new NCError("Device went out of range",  status));
                } else if (status == 0x13) {
                    // Disconnected by peer device
                    sendErrorBlock(new NCError("Disconnected by device", status));
                } else if (status == 0x16) {
                    // Issue with bond
                    sendErrorBlock(new NCError("Issue with bond", status));
                } else if (status == 0x85 || status == 0x3E) {
                    // Device Not Found
                    sendErrorBlock(new NCError("Device not found", status));
                } else {
                    sendErrorBlock(new NCError("Device disconnected", status));
                }
                sendConnectDisconnectObcerver(false);
                AppMethods.sendDebugText("BluetoothGattCallback onConnectionStateChange: STATE_DISCONNECTED, status: "+status);
                // Cancelling acts on the Timer object itself, so nc_device.rssi_timer still refers
                // to the cancelled timer afterwards.
                stoptimerRssi(nc_device.rssi_timer);
            }else{
                nc_device.setIs_connected(false);
                nc_device.setDevice_state("Disconnected");
                sendErrorBlock(new NCError("Device disconnected", status));
                sendConnectDisconnectObcerver(false);
                AppMethods.sendDebugText("BluetoothGattCallback onConnectionStateChange: STATE_DISCONNECTED, status: "+status);
                stoptimerRssi(nc_device.rssi_timer);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onServicesDiscovered status: "+status+", NCDevice: "+gatt.getDevice().getAddress());
            nc_device.setBluetoothGatt(gatt);
            stoptimertask();
            if(status == BluetoothGatt.GATT_SUCCESS){
                AppMethods.sendDebugText("Service discovered success");
                if(gatt!=null){
                    nc_device.setBluetoothGatt(gatt);
                    if(action_type.equals("discover")) {
                        nc_device.setServices((ArrayList<BluetoothGattService>) gatt.getServices());
                        discover_callback.successBlock(gatt.getServices());
                    }else if(action_type.equals("discoverCharacteristics")) {
                            // Matching is done on lowercased UUID strings. Only the first matching
                            // service is used, and the method returns there. If no service
                            // matches, the loop ends and a missing-characteristic error is
                            // reported.
                            ArrayList<BluetoothGattCharacteristic> gattCharacteristicArrayList = new ArrayList<>();
                            for(int i=0;i<gatt.getServices().size();i++) {
                                if(gatt.getServices().get(i).getUuid().toString().toLowerCase().equals(service_uuid_for_char.toString().toLowerCase())) {
                                    gattCharacteristicArrayList.addAll(gatt.getServices().get(i).getCharacteristics());
                                    nc_device.setCharacteristics(gattCharacteristicArrayList);
                                    discover_characteristic_callback.successBlock(gattCharacteristicArrayList);
                                    return;
                                }
                            }

                            discover_characteristic_callback.errorBlock(new NCError("No characteristics found for "+service_uuid_for_char.toString(),AppConstants.s_error_missing_characteristic));
                    }else if(action_type.equals("discoverServices")){
                            // Example: requested [A, B] on a device that offers only A. A is added
                            // to the list, B fails the check, and the error names B. The partial
                            // list is dropped and the device's services are left unchanged.
                            ArrayList<BluetoothGattService> gattServiceArrayList=new ArrayList<BluetoothGattService>();
                            for(int i=0;i<service_uuids.size();i++) {
                                // isContainServiceList adds each match to gattServiceArrayList,
                                // which is what gets reported on success.
                                if(!AppMethods.isContainServiceList(gatt.getServices(),service_uuids.get(i).toString(),gattServiceArrayList)){
                                    discover_callback.errorBlock(new NCError(service_uuids.get(i).toString()+" service not found",AppConstants.s_error_missing_service));
                                    return;
                                }
                            }
                            nc_device.setServices(gattServiceArrayList);
                            discover_callback.successBlock(gattServiceArrayList);
                    }else if(action_type.equals("discoverDescriptor")) {
                            // The search runs over services, then over each service's
                            // characteristics. The first characteristic with the target UUID
                            // decides the result, even if another service also holds that UUID,
                            // and an empty descriptor list counts as an error.
                            for(int i=0;i<gatt.getServices().size();i++) {
                                ArrayList<BluetoothGattCharacteristic> gattCharacteristics = new ArrayList<>();
                                gattCharacteristics.addAll(gatt.getServices().get(i).getCharacteristics());
                                for(int j=0;j<gattCharacteristics.size();j++) {
                                    if(gattCharacteristics.get(j).getUuid().toString().toLowerCase().equals(char_uuid_for_desc.toString().toLowerCase())) {
                                        ArrayList<BluetoothGattDescriptor> descriptors = new ArrayList<>();
                                        descriptors.addAll(gattCharacteristics.get(j).getDescriptors());
                                        if(descriptors==null || descriptors.size()==0){
                                            discover_descriptor_callback.errorBlock(new NCError("No any descriptor found for "+char_uuid_for_desc.toString(),AppConstants.s_error_missing_descriptor));
                                            AppMethods.sendDebugText("No any descriptor found for "+char_uuid_for_desc.toString());
                                        }
                                        else{
                                            discover_descriptor_callback.successBlock(descriptors);
                                        }
                                        return;
                                    }
                                }
                            }
                            // Reached only when no characteristic in any service matched
                            // char_uuid_for_desc.
                            discover_descriptor_callback.errorBlock(new NCError(char_uuid_for_desc.toString()+" characteristic not found",AppConstants.s_error_missing_characteristic));
                            AppMethods.sendDebugText(char_uuid_for_desc.toString()+" characteristic not found");
                    }
                }

            }else{
                AppMethods.sendDebugText("Service discovered fail");
                // A failed discovery reports to the callback of the pending request kind.
                NCError error=new NCError("Service discover fail", AppConstants.s_error_service_discover_fail);
                // Both "discover" and "discoverServices", and any other action_type, fall through
                // to discover_callback.
                if(action_type.equals("discoverCharacteristics")) {
                    discover_characteristic_callback.errorBlock(error);
                }else if(action_type.equals("discoverDescriptor")) {
                    discover_descriptor_callback.errorBlock(error);
                }else {
                    discover_callback.errorBlock(error);
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onCharacteristicRead status: "+status+", NCDevice: "+gatt.getDevice().getAddress()+", characteristic: "+characteristic.getUuid()+", data: "+Arrays.toString(characteristic.getValue()));
            nc_device.setBluetoothGatt(gatt);
            stoptimertask();
            if(status == BluetoothGatt.GATT_SUCCESS){
                if(characteristic!=null){
                    byte[] data=characteristic.getValue();

                    get_value_callback.successBlock(data);
                    sendReadObserver(characteristic,data,null);
                }else {
                    get_value_callback.successBlock(null);
                    sendReadObserver(characteristic,null,null);
                }
            }else{
                // AppMethods.getErrorOfBluetoothGatt turns the GATT status into an NCError, which
                // goes to the callback and, with null data, to every read observer.
                NCError error=AppMethods.getErrorOfBluetoothGatt(status);
                sendErrorBlockGetValue(error);
                sendReadObserver(characteristic,null,error);
            }

        }

        // On success the observers receive the characteristic's current value, which is the data
        // that was written; on failure they receive null with the error.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onCharacteristicWrite status: "+status+", NCDevice: "+gatt.getDevice().getAddress()+", characteristic: "+characteristic.getUuid()+", data: "+Arrays.toString(characteristic.getValue()));
            nc_device.setBluetoothGatt(gatt);
            stoptimertask();
            if(status == BluetoothGatt.GATT_SUCCESS){
                sendSuccessBlock();
                sendwriteObserver(characteristic,characteristic.getValue(),null);
            }else{
                NCError error=AppMethods.getErrorOfBluetoothGatt(status);
                sendErrorBlock(error);
                sendwriteObserver(characteristic,null,error);
            }
        }

        // Notifications reach only the read observers, on the same path a successful read takes.
        // They leave the timeout and the pending callbacks untouched, so they never complete a
        // request.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            AppMethods.sendDebugText("BluetoothGattCallback==> onCharacteristicChanged  NCDevice: "+gatt.getDevice().getAddress()+", characteristic: "+characteristic.getUuid()+", data: "+Arrays.toString(characteristic.getValue()));
            nc_device.setBluetoothGatt(gatt);
            if(characteristic!=null){
                byte[] data=characteristic.getValue();
                sendReadObserver(characteristic,data,null);
            }

        }

        // A successful descriptor read reports the descriptor's current bytes; a failure maps the
        // status to an NCError for get_value_callback.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onDescriptorRead status: "+status+",  NCDevice: "+gatt.getDevice().getAddress()+", descriptor: "+descriptor.getUuid()+", data: "+Arrays.toString(descriptor.getValue()));
            nc_device.setBluetoothGatt(gatt);
            stoptimertask();
            if(status == BluetoothGatt.GATT_SUCCESS){
                byte[] data=descriptor.getValue();
                get_value_callback.successBlock(data);
            }else{
                sendErrorBlockGetValue(AppMethods.getErrorOfBluetoothGatt(status));
            }

        }

        // Reports through complete_callback, which holds whatever the last write,
        // writeDescriptorValue or subscribe stored.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onDescriptorWrite status: "+status+", "+" NCDevice: "+gatt.getDevice().getAddress()+", descriptor: "+descriptor.getUuid()+", data: "+Arrays.toString(descriptor.getValue()));
            nc_device.setBluetoothGatt(gatt);
            stoptimertask();
            if(status == BluetoothGatt.GATT_SUCCESS){
                sendSuccessBlock();
            }else{
                sendErrorBlock(AppMethods.getErrorOfBluetoothGatt(status));
            }

        }

        // Called for each poll issued by startTimerRssi. It touches neither the request timer nor
        // the callbacks.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onReadRemoteRssi status: "+status+", "+" NCDevice: "+gatt.getDevice().getAddress()+", rssi: "+rssi);
            // A failed read is reported to observers with its error and kept out of the average.
            if(status != BluetoothGatt.GATT_SUCCESS){
                sendRssiObserver(rssi,AppMethods.getErrorOfBluetoothGatt(status));
                return;
            }
            // Successful readings collect on the device. The tenth one triggers the average and
            // starts a fresh list, so with the 1.5 s poll and no failures the average updates
            // about every 15 s.
            nc_device.rssi_list.add(rssi);
            if(nc_device.rssi_list.size()>=10){
                nc_device.setAverage_rssi(AppMethods.getAverageRssi(nc_device.rssi_list));
                nc_device.rssi_list=new ArrayList<>();
            }
            sendRssiObserver(rssi,null);
        }
    };

    /**
     * Used by connect, write, descriptor write, subscribe and their timeouts. The callback is
     * null-guarded, but the log line always runs.
     */
    private void sendErrorBlock(NCError error){
        if(complete_callback!=null){
            complete_callback.errorBlock(error);
        }
        AppMethods.sendDebugText("error: "+error.getMessage()+", code:"+error.getCode());
    }

    /**
     * Runs only if a completion callback has been stored; otherwise the success goes unreported.
     */
    private void sendSuccessBlock(){
        if(complete_callback!=null){
            complete_callback.successBlock();
        }

    }

    /**
     * The same pattern for value reads, sending the error to get_value_callback.
     */
    private void sendErrorBlockGetValue(NCError error){
        if(get_value_callback !=null){
            get_value_callback.errorBlock(error);
        }
        AppMethods.sendDebugText("error: "+error.getMessage()+", code:"+error.getCode());
    }

    /**
     * The observer lists are static in NCBluetoothManager, so every actor notifies the same
     * observers; the index loop rereads size() on each pass.
     */
    private void sendConnectDisconnectObcerver(boolean is_connect){
        for(int i=0;i<NCBluetoothManager.s_connection_observer_arraylist.size();i++){
            if(is_connect) {
                NCBluetoothManager.s_connection_observer_arraylist.get(i).connected(nc_device);
            }
            else{
                NCBluetoothManager.s_connection_observer_arraylist.get(i).disconnected(nc_device);
            }
        }
    }

    /**
     * Receives both read results and notifications, with error null on success.
     */
    private void sendReadObserver(BluetoothGattCharacteristic characteristic,byte[] data,NCError error){
        for(int i=0;i<NCBluetoothManager.s_read_value_observer_arraylist.size();i++){
            NCBluetoothManager.s_read_value_observer_arraylist.get(i).didUpdateValue(nc_device,data,characteristic,error);
        }
    }

    private void sendwriteObserver(BluetoothGattCharacteristic characteristic,byte[] data,NCError error){
        for(int i=0;i<NCBluetoothManager.s_write_value_observer_arraylist.size();i++){
            NCBluetoothManager.s_write_value_observer_arraylist.get(i).didWriteValue(nc_device,data,characteristic,error);
        }
    }

    private void sendRssiObserver(int rssi, NCError error){
        for(int i=0;i<NCBluetoothManager.s_rssi_observer_arraylist.size();i++){
            NCBluetoothManager.s_rssi_observer_arraylist.get(i).didReadRSSI(nc_device,rssi,error);
        }
    }

    /**
     * A new Thread is created each time, since a finished Thread cannot be started again.
     */
    private void startThread(){
        thread=new Thread(this);
        thread.start();
    }

    /**
     * Clears the field before interrupting, so the old thread is no longer referenced even if the
     * interrupt has no effect on it.
     */
    private void stopThread(){
        if(thread!=null){
            Thread temp_thread=thread;
            thread=null;
            temp_thread.interrupt();
        }
    }

    /**
     * The timer starts before the null check. A device without a peripheral therefore still ends
     * with "Connection time out" after connect_timeout seconds, unless that value is -1.
     */
    @Override
    public void run() {
        startTimer(connect_timeout,"Connection time out");
        if (bluetooth_device == null){return;}
        try {
            // Closing the earlier client first means the device never holds two open clients; an
            // error while closing is only printed.
            if (bluetooth_gatt != null){
                bluetooth_gatt.close();
                bluetooth_gatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From API 23 the LE transport is requested explicitly; older releases use the
        // three-argument overload. autoConnect is false in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetooth_gatt = bluetooth_device.connectGatt(context,false, gatt_callback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            bluetooth_gatt = bluetooth_device.connectGatt(context,false, gatt_callback);
        }
        // The pending client is stored on the device at once, so a later connect or disconnect
        // closes it even when this attempt never answers.
        nc_device.setBluetoothGatt(bluetooth_gatt);
        nc_device.setDevice_state("Connecting");
        try {
            // A high connection priority is requested right after connectGatt, and any exception
            // from it is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetooth_gatt != null){
                    bluetooth_gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A timeout of -1 skips the timer and also leaves any earlier timer running. Example: timeout
     * 5 schedules the first run at 5000 ms with a 5000 ms period. The task cancels its timer
     * first, so it fires only once. A timeout of 0 gives a period of 0, which Timer.schedule
     * rejects.
     */
    private void startTimer(long timeout,String msg){
        if(timeout==-1){
            return;
        }
        stoptimertask();
        // A fresh Timer is needed because a cancelled Timer cannot be scheduled again.
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask(msg);
        timer.schedule(timer_task, timeout*1000,timeout*1000); // delay and period are in ms
    }

    /**
     * Cancelling stops future runs but does not interrupt a task that is already running; any
     * exception is swallowed.
     */
    private void stoptimertask() {
        try
        {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Polls remote RSSI every 1.5 s after a 1.5 s delay, on a timer separate from the request
     * timeout. The timer is stored on the device so that the disconnect handlers can cancel it.
     */
    private void startTimerRssi(){
        Timer timer = new Timer();
        //initialize the TimerTask's job
        TimerTask timerTask =new TimerTask() {
            public void run() {
                // The poll stops itself once the device's client is cleared, for example by
                // disconnectDevice.
                if(nc_device.getBluetoothGatt()!=null){
                    nc_device.getBluetoothGatt().readRemoteRssi();
                }
                else{
                    stoptimerRssi(nc_device.rssi_timer);
                }
            }
        };

        timer.schedule(timerTask, 1500,1500); // delay and period are in ms
        nc_device.rssi_timer=timer;
    }

    private void stoptimerRssi(Timer timer) {
        try
        {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Runs on the Timer's thread. The message decides which callback receives the timeout, so it
     * must exactly match one of the strings the request methods pass; an unknown message reports
     * nothing.
     */
    private void initializeTimerTask(final String msg){
        timer_task = new TimerTask() {
            public void run() {
                // Cancels first so that the repeating schedule fires only once per request.
                stoptimertask();
                NCError error=new NCError(msg,AppConstants.s_error_connection_timedout);
                // Connect, write, descriptor write and subscribe all time out through
                // complete_callback. Example: subscribe passes "Subscribe time out", which lands
                // in this branch.
                if(msg.equals("write value time out") || msg.equals("Subscribe time out") || msg.equals("Write descriptor value time out") || msg.equals("Connection time out")){
                    sendErrorBlock(error);
                }
                else if(msg.equals("Read value time out") || msg.equals("Read descriptor value time out")){
                    sendErrorBlockGetValue(error);
                }
                else if(msg.equals("Discover descriptor time out")){
                    if(discover_descriptor_callback!=null){
                        discover_descriptor_callback.errorBlock(error);
                    }
                    AppMethods.sendDebugText("error: "+error.getMessage()+", code:"+error.getCode());
                }
                else if(msg.equals("Discover Characteristic time out")){
                    if(discover_characteristic_callback!=null){
                        discover_characteristic_callback.errorBlock(error);
                    }
                    AppMethods.sendDebugText("error: "+error.getMessage()+", code:"+error.getCode());
                }
                else if(msg.equals("Discover services time out") || msg.equals("Discover time out")){
                    if(discover_callback!=null){
                        discover_callback.errorBlock(error);
                    }
                    AppMethods.sendDebugText("error: "+error.getMessage()+", code:"+error.getCode());
                }
            }
        };
    }

}
