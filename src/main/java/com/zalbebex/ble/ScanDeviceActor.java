/*
 * Runs one BLE scan on a worker thread and reports what it finds. startScan checks Bluetooth, BLE
 * support, location permission and location services in that order, and reports the first failure
 * through the ScaningCallback. Otherwise it stores the settings and starts a new thread whose
 * run() stops any earlier scan, builds service-UUID filters and starts the Android LE scanner.
 * Each result goes to every ScanningObserver registered in NCBluetoothManager and then to the
 * callback. A Timer ends the scan after duration seconds by calling stopScan, which also cancels
 * the timer and tells observers that scanning stopped.
 */
package com.zalbebex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.zalbebex.NCBluetoothManager;
import com.zalbebex.R;
import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.ScaningCallback;
import com.zalbebex.util.AppConstants;
import com.zalbebex.util.AppMethods;
import com.zalbebex.util.ChekPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDeviceActor implements Runnable{


    private Thread thread=null;
    private BluetoothLeScanner bt_scanner=null;
    private BluetoothManager bt_manager = null;
    private BluetoothAdapter bt_adapter = null;
    private Context context=null;
    private ArrayList<ParcelUuid> service_uuids=null;
    private boolean active_searching=false;
    /**
     * Seconds before the timer stops the scan; the 50 here is replaced by every startScan whose
     * checks pass.
     */
    private long duration=50;
    private Timer timer=null;
    private TimerTask timer_task=null;
    /**
     * This is set true only when a scan result arrives, not when the scan starts, so isScanning
     * stays false while a scan has found nothing yet; stopScan resets it.
     */
    private boolean is_scanning=false;
    private ScaningCallback scan_callback=null;
    /**
     * Addresses already reported in the current scan, used only when active_searching is true.
     */
    private ArrayList<String> scanned_mac_list=new ArrayList<>();






    public ScanDeviceActor(Context context){
        this.context=context;
    }

    public boolean getisScnning(){
        return is_scanning;
    }


    /**
     * Each call creates and starts a new thread that executes run(); startScan stops the previous
     * thread first.
     */
    public void startThread(){

        thread=new Thread(this);
        thread.start();
    }



    /**
     * The field is cleared before interrupting, so a second stopThread on the same actor does
     * nothing.
     */
    public void stopThread() {
        if(thread!=null){
            Thread temp_thread=thread;
            thread=null;
            temp_thread.interrupt();
        }
    }



    /**
     * Settings are stored only when every check passes; a failed check goes to sendErrorCallback,
     * which cancels the timer and interrupts the worker thread.
     */
    public void startScan(ArrayList<ParcelUuid> service_uuids, boolean active_searching, long duration, ScaningCallback scanCallback) {

        // Stored before the checks so sendErrorCallback can report their failures.
        scan_callback=scanCallback;

        if (!ChekPermission.checkBluetoothOnOff(context)) {
            sendErrorCallback(new NCError("Bluetooth is not active", AppConstants.s_error_bluetooth_unavailable));
        }else if(!ChekPermission.checkBleSupport(context)) {
            sendErrorCallback(new NCError("BLE not supported in this device", AppConstants.s_error_ble_not_supported));
        }else if(!ChekPermission.checkLocationPermission(context)) {
            sendErrorCallback(new NCError("Location permission access denied", AppConstants.s_error_location_permission_denied));
        }else if(!ChekPermission.isLocationOn(context)) {
            sendErrorCallback(new NCError("Location is not active, Need to on location for scan BLE device", AppConstants.s_error_location_unavailable));
        }else{
            this.service_uuids=service_uuids;
            this.active_searching=active_searching;
            this.duration=duration;

            stopThread();
           startThread();
        }


    }

    @Override
    public void run() {

        // Stops any scan this actor started earlier. On the first run bt_adapter is still null, so
        // the call inside stopScan throws and its catch swallows it; the timer is still cancelled.
        stopScan();

        // A new list for each scan, so with active_searching a device seen in the previous scan is
        // reported again.
        scanned_mac_list=new ArrayList<>();
        bt_manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bt_adapter = bt_manager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            bt_scanner = bt_adapter.getBluetoothLeScanner();

            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

            List<ScanFilter> filters = new ArrayList<>();

            // One filter per UUID. The scanner reports a result that matches any filter, so adding
            // UUIDs widens the search rather than narrowing it. An empty list means no filtering,
            // and every advertising device is reported.
            if(service_uuids!=null && service_uuids.size()>0){
                for (int i=0;i<service_uuids.size();i++) {
                    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(service_uuids.get(i))
                            .build();
                    filters.add(filter);
                }
            }

            if(bt_scanner!=null){
                bt_scanner.startScan(filters, scanSettingsBuilder.build(), le_scan_callback);
                AppMethods.sendDebugText("scanning stated");
                // Observers hear that scanning started as soon as the scanner is asked to start,
                // before any result arrives.
                sendStartStopToObserver(true);
                startTimer();
            }else{
                sendErrorCallback(new NCError("BLE scanner is null", AppConstants.s_error_ble_scanner_null));
            }

        }else{
            sendErrorCallback(new NCError(context.getString(R.string.ble_not_supported), AppConstants.s_error_ble_not_supported));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {

        // Cleared first, so isScanning reports false even if the scanner calls below throw.
        is_scanning=false;
        try{
            if (bt_adapter.isEnabled() && bt_scanner != null) {
                // Pending batched results are delivered to le_scan_callback before the scanner
                // stops, so results already found are not dropped.
                bt_scanner.flushPendingScanResults(le_scan_callback);
                bt_scanner.stopScan(le_scan_callback);

                // Observers get the stop event only when the adapter is on and a scanner exists;
                // when Bluetooth has been switched off they are not told.
                stopThread();
                sendStartStopToObserver(false);
                AppMethods.sendDebugText("scanning stopped");
            }
        }catch(Exception ignored){

        }

        stoptimertask();
    }


    private ScanCallback le_scan_callback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            AppMethods.sendDebugText("onScanResult: address"+result.getDevice().getAddress()+", name:"+result.getScanRecord().getDeviceName());
            is_scanning=true;

            BluetoothDevice scannedDevice = result.getDevice();
            if (scannedDevice != null) {

                // With active_searching each address is reported once per scan, so ten
                // advertisements from one device give one discovery. Without it every
                // advertisement is reported, each with its latest RSSI.
                if (active_searching) {
                    if (!scanned_mac_list.contains(scannedDevice.getAddress())) {
                        scanned_mac_list.add(scannedDevice.getAddress());
                        sendScanCallback(new NCDevice(result, result.getScanRecord().getDeviceName(), scannedDevice, scannedDevice.getAddress(), result.getRssi()));
                    }
                } else {
                    sendScanCallback(new NCDevice(result, result.getScanRecord().getDeviceName(), scannedDevice, scannedDevice.getAddress(), result.getRssi()));
                }
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Each known failure code gets a descriptive message; the raw Android error code, not
            // an AppConstants code, becomes the NCError code.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                sendErrorCallback(new NCError(context.getString(R.string.scan_failed) + ": Fails to start scan as BLE scan with the same settings is already started by the app.", errorCode));
            } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                sendErrorCallback(new NCError(context.getString(R.string.scan_failed) + ": Fails to start scan as app cannot be registered", errorCode));
            } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                sendErrorCallback(new NCError(context.getString(R.string.scan_failed) + ": Fails to start scan due an internal error", errorCode));
            } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                sendErrorCallback(new NCError(context.getString(R.string.scan_failed) + ": Fails to start power optimized scan as this feature is not supported.", errorCode));
            } else {
                sendErrorCallback(new NCError(context.getString(R.string.scan_failed), errorCode));
            }

        }
    };



    /**
     * Registered observers are called first, in registration order, and then the per-scan
     * callback.
     */
    private void sendScanCallback(NCDevice device) {

        for(int i=0;i<NCBluetoothManager.s_scanning_observer_arraylist.size();i++) {
           NCBluetoothManager.s_scanning_observer_arraylist.get(i).deviceDiscovered(device);
        }


        if(scan_callback!=null){
            scan_callback.scanBlock(device);
        }

        AppMethods.sendDebugText("scanCallback: "+device.getAdvertisement_data().toString());
    }


    private void sendStartStopToObserver(boolean isStarted) {

        for(int i=0;i<NCBluetoothManager.s_scanning_observer_arraylist.size();i++) {
            NCBluetoothManager.s_scanning_observer_arraylist.get(i).scanningEvent(isStarted);
        }

        AppMethods.sendDebugText("isScanStart: "+isStarted);

    }


    /**
     * Reports the error to the per-scan callback only, not to observers, then cancels the timer
     * and interrupts the worker thread. It does not stop the LE scanner itself.
     */
    private void sendErrorCallback(NCError error) {

        if(scan_callback!=null){
            scan_callback.errorBlock(error);
        }

        AppMethods.sendDebugText("error: "+error.getMessage()+", code:"+error.getCode());

        stoptimertask();
        stopThread();

    }


    //TIMER

    private void startTimer() {

        // Any earlier timer is cancelled first, so a restart never leaves two timers running.
        stoptimertask();

        // Without a positive duration the scan keeps running until stopScan is called
        if (duration <= 0) {
            return;
        }

        timer = new Timer();
        initializeTimerTask();
        // Duration is in seconds, so duration 10 fires the task after 10000 ms. The period matches
        // the delay, but the task cancels the timer on its first run, so it fires once.
        timer.schedule(timer_task, duration*1000, duration*1000);

    }


    private void stoptimertask() {
        try{
            if (timer != null) {
                // A cancelled Timer cannot be reused, so the field is nulled and startTimer builds
                // a new one.
                timer.cancel();
                timer = null;
            }
        }catch(Exception ignored){

        }

    }

    private void initializeTimerTask() {

        // The task runs on the Timer's own thread, so stopScan is called there rather than on the
        // worker thread. stopScan already cancels the timer, so the stoptimertask call that
        // follows finds it null and does nothing.
        timer_task = new TimerTask() {
            public void run() {

                stopScan();
                stoptimertask();
            }
        };
    }








}
