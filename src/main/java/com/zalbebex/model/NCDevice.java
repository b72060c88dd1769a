package com.zalbebex.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zalbebex.ble.ConnectDeviceActor;
import com.zalbebex.observer.CompleteCallback;
import com.zalbebex.observer.DiscoverChannelsCallback;
import com.zalbebex.observer.DiscoverDescriptorCallback;
import com.zalbebex.observer.DiscoverServicesCallback;
import com.zalbebex.observer.ReadValueCallback;
import com.zalbebex.util.AppConstants;
import com.zalbebex.util.AppMethods;

import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

/**
 * Holds one scanned peripheral and its connection state, and routes every GATT operation through a
 * connection actor created lazily on first connect.
 */
public class NCDevice {


    private ScanResult advertisement_data;
    private String device_name;
    private String peripheral_uuid;
    private BluetoothDevice peripheral;
    private int rssi;
    private int average_rssi;
    private boolean is_connected;
    private String device_state;
    private long timeout;
    private BluetoothGatt bluetoothGatt;
    private ConnectDeviceActor connect_device_actor;
    /**
     * Public and initially null; callers must check for null before cancelling it.
     */
    public Timer rssi_timer;
    private ArrayList<BluetoothGattService> services;
    private ArrayList<BluetoothGattCharacteristic> characteristics;
    /**
     * Public and mutable, so other code can append readings directly without going through this
     * class.
     */
    public ArrayList<Integer> rssi_list;


    /**
     * Every field is first reset to a default and then overwritten with the arguments, so
     * services, characteristics and rssi_list are always non-null lists after construction.
     */
    public NCDevice(ScanResult scanResult,
                    String DeviceName,
                    BluetoothDevice Peripheral,
                    String PeripheralUUID,
                    int rssi){

        this.advertisement_data = null;
        this.device_name = "";
        this.peripheral = null;
        this.peripheral_uuid = "";
        this.rssi = 0;
        this.average_rssi = 0;
        this.is_connected = false;
        this.device_state = "";
        // Default timeout is 20 and is stored in seconds, as the setter's parameter name shows.
        this.timeout = 20;
        this.bluetoothGatt = null;
        this.connect_device_actor = null;
        this.rssi_timer = null;
        this.services = new ArrayList<>();
        this.characteristics = new ArrayList<>();
        this.rssi_list = new ArrayList<>();

        this.advertisement_data = scanResult;
        this.device_name = DeviceName;
        this.peripheral_uuid = PeripheralUUID;
        this.rssi = rssi;
        // The average starts equal to the first reading, so a freshly scanned device reports the
        // same value for rssi and average_rssi until something calls setAverage_rssi.
        this.average_rssi = rssi;
        this.peripheral = Peripheral;
    }

    public ScanResult getAdvertisement_data() {
        return advertisement_data;
    }

    public String getDevice_name() {
        return device_name;
    }

    public BluetoothDevice getPeripheral() {
        return peripheral;
    }

    public String getPeripheral_uuid() {
        return peripheral_uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public int getAverage_rssi() {
        return average_rssi;
    }

    public void setAverage_rssi(int average_rssi) {
        this.average_rssi = average_rssi;
    }

    public void setIs_connected(boolean is_connected) {
        this.is_connected = is_connected;
    }

    public boolean is_connected() {
        return is_connected;
    }

    public void setDevice_state(String device_state) {
        this.device_state = device_state;
    }

    public String getDevice_state() {
        return device_state;
    }

    public void setTimeout(long timeoutInSeconds) {
        this.timeout = timeoutInSeconds;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Replaces the list reference rather than copying, so a null argument here makes getServices
     * return null.
     */
    public void setServices(ArrayList<BluetoothGattService> services) {
        this.services = services;
    }

    public ArrayList<BluetoothGattService> getServices() {
        return services;
    }

    public void setCharacteristics(ArrayList<BluetoothGattCharacteristic> characteristics) {
        this.characteristics = characteristics;
    }

    public ArrayList<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /**
     * connect device
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param context
     * @param timeout_seconds
     * @param connectCallback
     */
    public void connect(@NonNull Context context, long timeout_seconds, @NonNull CompleteCallback connectCallback) throws IllegalArgumentException{
        AppMethods.checkNull(context,"Context");
        AppMethods.checkNull(connectCallback,"CompleteCallback");

        // The actor is created only once and reused, so repeated connects share one actor and its
        // state.
        if(connect_device_actor == null){
            connect_device_actor = new ConnectDeviceActor();
        }
        // The same instance is passed in, so the actor can update this object's fields such as the
        // GATT handle and connection flag.
        connect_device_actor.connectToDevice(this,connectCallback,timeout_seconds,context);
    }

    /**
     * disconnect device
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param disconnectCallback
     */
    public void disconnect(@NonNull CompleteCallback disconnectCallback) throws IllegalArgumentException{
        AppMethods.checkNull(disconnectCallback,"CompleteCallback");

        // A null actor means connect was never called, so the callback gets a "Device
        // disconnected" error with code 6 instead of throwing.
        if(connect_device_actor!=null){
            connect_device_actor.disconnectDevice(this,disconnectCallback);
        }else{
            disconnectCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

    /**
     * discover device Services and Characteristics
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param discoverCallback {
     *      successBlock(List<BluetoothGattService> services)
     *      errorBlock(NCError error)}
     */
    public void discover(@NonNull DiscoverServicesCallback discoverCallback) throws IllegalArgumentException{
        AppMethods.checkNull(discoverCallback,"DiscoverServicesCallback");
        // As with disconnect, no operation is attempted before the first connect; the error goes
        // to the callback synchronously on the caller's thread.
        if(connect_device_actor!=null){
            connect_device_actor.discover(this,discoverCallback);
        }else {
            discoverCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

    /**
     * discover the specified device Services
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUIDs parameters
     * @param discoverCallback {
     *      successBlock(List<BluetoothGattService> services)
     *      errorBlock(NCError error)}
     */
    public void discoverServices(@NonNull ArrayList<UUID> serviceUUIDs,
                                 @NonNull DiscoverServicesCallback discoverCallback) throws IllegalArgumentException{
        // Only null is rejected; an empty list is passed on to the actor unchanged.
        AppMethods.checkNull(serviceUUIDs,"ArrayList<UUID>");
        AppMethods.checkNull(discoverCallback,"DiscoverServicesCallback");

        if(connect_device_actor!=null){
            connect_device_actor.discoverServices(this,serviceUUIDs,discoverCallback);
        }else {
            discoverCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

    /**
     * discover specified Service Characteristics
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUID parameters
     * @param discoverCharacteristicCallback {
     *      successBlock(List<BluetoothGattCharacteristic> characteristics)
     *      errorBlock(NCError error)}
     */
    public void discoverChannels(@NonNull UUID serviceUUID,
                                 @NonNull DiscoverChannelsCallback discoverCharacteristicCallback) throws IllegalArgumentException{
        AppMethods.checkNull(serviceUUID,"serviceUUID");
        AppMethods.checkNull(discoverCharacteristicCallback,"DiscoverChannelsCallback");

        if(connect_device_actor!=null){
            connect_device_actor.discoverCharacteristics(this,serviceUUID,discoverCharacteristicCallback);
        }else {
            discoverCharacteristicCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

    /**
     * discover specified Characteristic Descriptors
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param characteristicUUID parameters
     * @param discoverDescriptorCallback {
     *      successBlock(List<BluetoothGattDescriptor> descriptors)
     *      errorBlock(NCError error)}
     */
    public void discoverDescriptors(@NonNull UUID characteristicUUID,
                                 @NonNull DiscoverDescriptorCallback discoverDescriptorCallback) throws IllegalArgumentException{
        AppMethods.checkNull(characteristicUUID,"characteristicUUID");
        AppMethods.checkNull(discoverDescriptorCallback,"DiscoverDescriptorCallback");

        if(connect_device_actor!=null){
            connect_device_actor.discoverDescriptor(this,characteristicUUID,discoverDescriptorCallback);
        }else {
            discoverDescriptorCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

/**
     * get Specified Service Characteristic Value
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUID parameters
     * @param characteristicUUID parameters
     * @param getValueCallback {
     *      successBlock(byte[] value)
     *      errorBlock(NCError error)}
     */
    public void readValue(@NonNull UUID serviceUUID,
                          @NonNull UUID characteristicUUID,
                          @NonNull ReadValueCallback getValueCallback) throws IllegalArgumentException{
        AppMethods.checkNull(serviceUUID,"serviceUUID");
        AppMethods.checkNull(characteristicUUID,"characteristicUUID");
        AppMethods.checkNull(getValueCallback,"ReadValueCallback");

        if(connect_device_actor!=null){
            connect_device_actor.readValue(this,serviceUUID,characteristicUUID,getValueCallback);
        }else{
            getValueCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

/**
     * get Specified Characteristic Descriptor Value
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUID parameters
     * @param characteristicUUID parameters
     * @param descUUID parameters
     * @param getValueCallback parameters{
     *      successBlock(byte[] value)
     *      errorBlock(NCError error)}
     */
    public void readDescriptorValue(@NonNull UUID serviceUUID,
                          @NonNull UUID characteristicUUID,
                          @NonNull UUID descUUID,
                          @NonNull ReadValueCallback getValueCallback) throws IllegalArgumentException{

        AppMethods.checkNull(serviceUUID,"serviceUUID");
        AppMethods.checkNull(characteristicUUID,"characteristicUUID");
        AppMethods.checkNull(descUUID,"descUUID");
        AppMethods.checkNull(getValueCallback,"ReadValueCallback");

        if(connect_device_actor!=null){
            connect_device_actor.readDescriptorValue(this,serviceUUID,characteristicUUID,descUUID,getValueCallback);
        }else{
            getValueCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

/**
     * write Specified Characteristic Value
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUID parameters
     * @param characteristicUUID parameters
     * @param value parameters
     * @param writeWithResponse parameters
     * @param completeCallback {
     *      successBlock()
     *      errorBlock(NCError error)}
     */
    public void write(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull byte[] value,boolean writeWithResponse, @NonNull CompleteCallback completeCallback) throws IllegalArgumentException{
        AppMethods.checkNull(serviceUUID,"serviceUUID");
        AppMethods.checkNull(characteristicUUID,"characteristicUUID");
        // Only null is rejected; an empty array is passed on to the actor.
        AppMethods.checkNull(value,"byte[] value");
        AppMethods.checkNull(completeCallback,"CompleteCallback");

        if(connect_device_actor!=null){
            connect_device_actor.write(this,serviceUUID,characteristicUUID,value,writeWithResponse,completeCallback);
        }else{
            completeCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

/**
     * write Specified Characteristic Descriptor Value
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUID parameters
     * @param characteristicUUID parameters
     * @param descUUID parameters
     * @param value parameters
     * @param completeCallback {
     *      successBlock()
     *      errorBlock(NCError error)}
     */
    public void writeDescriptorValue(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull UUID descUUID, @NonNull byte[] value, @NonNull CompleteCallback completeCallback) throws IllegalArgumentException{

        AppMethods.checkNull(serviceUUID,"serviceUUID");
        AppMethods.checkNull(characteristicUUID,"characteristicUUID");
        AppMethods.checkNull(descUUID,"descUUID");
        AppMethods.checkNull(value,"byte[] value");
        AppMethods.checkNull(completeCallback,"CompleteCallback");

        if(connect_device_actor!=null){
            connect_device_actor.writeDescriptorValue(this,serviceUUID,characteristicUUID,descUUID,value,completeCallback);
        }else{
            completeCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

/**
     * subscribe Specified Characteristic notify event
     *
     * @return void
     * @throws IllegalArgumentException when one of the parameters or all of the parameters is Null, throw IllegalArgumentException
     *
     * @param serviceUUID parameters
     * @param characteristicUUID parameters
     * @param descUUID parameters
     * @param enable parameters
     * @param completeCallback {@link CompleteCallback}
     */
    public void subscribe(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull UUID descUUID, @NonNull boolean enable, @NonNull CompleteCallback completeCallback) throws IllegalArgumentException{

        AppMethods.checkNull(serviceUUID,"serviceUUID");
        AppMethods.checkNull(characteristicUUID,"characteristicUUID");
        AppMethods.checkNull(descUUID,"descUUID");
        AppMethods.checkNull(completeCallback,"CompleteCallback");

        if(connect_device_actor!=null){
            connect_device_actor.subscribe(this,serviceUUID,characteristicUUID,descUUID,enable,completeCallback);
        }else{
            completeCallback.errorBlock(new NCError("Device disconnected",AppConstants.s_error_not_connected));
        }
    }

}
