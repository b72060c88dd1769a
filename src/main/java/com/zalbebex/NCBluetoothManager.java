package com.zalbebex;

import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import com.zalbebex.ble.ScanDeviceActor;
import com.zalbebex.observer.ConnectionObserver;
import com.zalbebex.observer.LogObserver;
import com.zalbebex.observer.RSSIObserver;
import com.zalbebex.observer.ReadValueObserver;
import com.zalbebex.observer.ScaningCallback;
import com.zalbebex.observer.ScanningObserver;
import com.zalbebex.observer.WriteValueObserver;
import com.zalbebex.util.AppMethods;
import com.zalbebex.util.ChekPermission;

import java.util.ArrayList;

/**
 * Process-wide singleton. The context and all observer lists are static, so every caller shares
 * one set of observers and one scan actor.
 */
public class NCBluetoothManager {
    /**
     * Created eagerly at class load, so sharedInstance never returns null and needs no locking to
     * create it.
     */
    private static NCBluetoothManager shared_instance = new NCBluetoothManager();
    /**
     * Holds the most recent context passed to sharedInstance. It stays null until sharedInstance
     * is first called, and every Bluetooth check below reads it.
     */
    private static Context context = null;
    private ScanDeviceActor scan_device_actor = null;

    /**
     * These observer lists are public, static and unsynchronized. ScanDeviceActor walks them from
     * the scan callback and timer threads while register and unregister can change them from the
     * caller's thread.
     */
    public static ArrayList<ScanningObserver> s_scanning_observer_arraylist = new ArrayList<ScanningObserver>();
    public static ArrayList<LogObserver> s_log_observer_arraylist = new ArrayList<LogObserver>();
    public static ArrayList<ConnectionObserver> s_connection_observer_arraylist = new ArrayList<ConnectionObserver>();
    public static ArrayList<ReadValueObserver> s_read_value_observer_arraylist = new ArrayList<ReadValueObserver>();
    public static ArrayList<WriteValueObserver> s_write_value_observer_arraylist = new ArrayList<WriteValueObserver>();
    public static ArrayList<RSSIObserver> s_rssi_observer_arraylist = new ArrayList<RSSIObserver>();


    /**
     * SDK shared instance
     * @param mcontext Application Context
     * @return bluetooth manager instance
     * @throws IllegalArgumentException throws when Context null passed
     */
    public static NCBluetoothManager sharedInstance(@NonNull Context mcontext) throws IllegalArgumentException {
        // A null check runs before the assignment, so a failed call leaves the earlier context in
        // place.
        AppMethods.checkNull(mcontext, "Context");
        // Every call replaces the shared context, even when it came from another caller. Passing
        // an application context keeps this static field from holding on to a short-lived
        // component.
        context = mcontext;
        return shared_instance;
    }


    /**
     * @return Returns true if bluetooth is on, false otherwise.
     */

    public boolean isBluetoothON() {
        // Uses the static context, so calling this before sharedInstance has supplied one passes
        // null to the check.
        return ChekPermission.checkBluetoothOnOff(context);
    }


    /**
     * @return Returns true if bluetooth is supported, false otherwise.
     */

    public boolean isBLESupported() {
        return ChekPermission.checkBleSupport(context);
    }


    /**
     *
     * @param ServiceUUIDs You can pass null or required a specific service UUID to scan only specific device that need a location access permission
     * @param ActiveSearching True to enable active scanning
     * @param Duration Scan duration after turning it off. If you leave it 0 then the scan will start scanning in a loop means infinite loop.
     * @param scanCallback Callback to be triggered when a scanning event occurs that is critical to the app
     */
    public void startScan(ArrayList<ParcelUuid> ServiceUUIDs, boolean
            ActiveSearching, long Duration, @NonNull ScaningCallback scanCallback) throws IllegalArgumentException {
        // ServiceUUIDs is not checked here. Null or empty means no scan filters, so every
        // advertising device is reported.
        AppMethods.checkNull(scanCallback, "ScanningCallback");
        // Each call builds a new actor and drops the reference to the old one without stopping it.
        // A scan already running from the earlier actor is then out of reach of stopScan and
        // isScanning.
        scan_device_actor = new ScanDeviceActor(context);
        scan_device_actor.startScan(ServiceUUIDs, ActiveSearching, Duration, scanCallback);
    }

    /**
     *  This method will stop scanning for bluetooth device
     */
    public void stopScan() {
        // Before any startScan there is no actor, so this does nothing.
        if(scan_device_actor!=null){
            scan_device_actor.stopScan();
        }
    }


    /**
     * @return true when scanning in progress, otherwise it's false
     */

    public boolean isScanning() {
        if(scan_device_actor!=null){
            // The flag only turns true once the first scan result arrives. Right after startScan,
            // and while no device is advertising, this still returns false.
            return scan_device_actor.getisScnning();
        }else{
            return false;
        }
    }



    /**
     * Registers a scanning observer to receive scanning related events.
     *
     * @param scanningObserver The scanning observer interface to be registered.
     * @throws IllegalArgumentException throws when ScanningObserver null passed
     * @see ScanningObserver
     */
    public void register(@NonNull ScanningObserver scanningObserver) throws IllegalArgumentException {
        AppMethods.checkNull(scanningObserver, "ScanningObserver");
        // There is no duplicate check. Registering the same observer twice means it is notified
        // twice for each event.
        s_scanning_observer_arraylist.add(scanningObserver);
    }


    /**
     * Unregisters a previously registered scanning observer from receiving scanning related events.
     *
     * @param scanningObserver The scanning observer interface to be unregistered.
     * @throws IllegalArgumentException throws when ScanningObserver null passed
     * @see ScanningObserver
     */

    public void unregister(@NonNull ScanningObserver scanningObserver) throws IllegalArgumentException {
        AppMethods.checkNull(scanningObserver, "ScanningObserver");
        // The list is created at class load and never reassigned, so this null check always
        // passes.
        if (s_scanning_observer_arraylist != null) {
            if (s_scanning_observer_arraylist.contains(scanningObserver)) {
                // remove takes out only one occurrence. An observer registered twice keeps
                // receiving events until it is unregistered again.
                s_scanning_observer_arraylist.remove(scanningObserver);
            }
        }
    }


    /**
     * Registers a log observer to receive logging related events.
     *
     * @param logObserver The log observer interface to be registered.
     * @throws IllegalArgumentException throws when LogObserver null passed
     * @see LogObserver
     */
    public void register(@NonNull LogObserver logObserver) throws IllegalArgumentException {
        AppMethods.checkNull(logObserver, "LogObserver");
        // There is no duplicate check here either, so a repeated register delivers each log event
        // more than once.
        s_log_observer_arraylist.add(logObserver);
    }


    /**
     * Unregisters a previously registered log observer from receiving logging related events.
     *
     * @param logObserver The log observer interface to be unregistered.
     * @throws IllegalArgumentException throws when LogObserver null passed
     * @see LogObserver
     */

    public void unregister(@NonNull LogObserver logObserver) throws IllegalArgumentException {
        AppMethods.checkNull(logObserver, "LogObserver");
        if (s_log_observer_arraylist != null) {
            if (s_log_observer_arraylist.contains(logObserver)) {
                s_log_observer_arraylist.remove(logObserver);
            }
        }
    }


    /**
     * Registers a connection observer to receive connection related events.
     *
     * @param connectionObserver The connection observer interface to be registered.
     * @throws IllegalArgumentException throws when ConnectionObserver null passed
     * @see ConnectionObserver
     */
    public void register(@NonNull ConnectionObserver connectionObserver) throws IllegalArgumentException {
        AppMethods.checkNull(connectionObserver, "ConnectionObserver");
        // Observers are kept in registration order, and a duplicate is added again without a
        // check.
        s_connection_observer_arraylist.add(connectionObserver);
    }


    /**
     * Unregisters a previously registered connection observer from receiving connection related events.
     *
     * @param connectionObserver The connection observer interface to be unregistered.
     * @throws IllegalArgumentException throws when ConnectionObserver null passed
     * @see ConnectionObserver
     */

    public void unregister(@NonNull ConnectionObserver connectionObserver) throws IllegalArgumentException {
        AppMethods.checkNull(connectionObserver, "ConnectionObserver");
        if (s_connection_observer_arraylist != null) {
            if (s_connection_observer_arraylist.contains(connectionObserver)) {
                s_connection_observer_arraylist.remove(connectionObserver);
            }
        }
    }


    /**
     * Registers a read value observer to receive read value related events.
     *
     * @param readValueObserver The read value observer interface to be registered.
     * @throws IllegalArgumentException throws when ReadValueObserver null passed
     * @see ReadValueObserver
     */
    public void register(@NonNull ReadValueObserver readValueObserver) throws IllegalArgumentException {
        AppMethods.checkNull(readValueObserver, "ReadValueObserver");
        // Observers are kept in registration order, and a duplicate is added again without a
        // check.
        s_read_value_observer_arraylist.add(readValueObserver);
    }



    /**
     * Unregisters a previously registered read value observer from receiving read value related events.
     *
     * @param readValueObserver The read value observer interface to be unregistered.
     * @throws IllegalArgumentException throws when ReadValueObserver null passed
     * @see ReadValueObserver
     */

    public void unregister(@NonNull ReadValueObserver readValueObserver) throws IllegalArgumentException {
        AppMethods.checkNull(readValueObserver, "ReadValueObserver");
        if (s_read_value_observer_arraylist != null) {
            if (s_read_value_observer_arraylist.contains(readValueObserver)) {
                s_read_value_observer_arraylist.remove(readValueObserver);
            }
        }
    }



    /**
     * Registers a write value observer to receive write value related events.
     *
     * @param writeValueObserver The write value observer interface to be registered.
     * @throws IllegalArgumentException throws when WriteValueObserver null passed
     * @see WriteValueObserver
     */
    public void register(@NonNull WriteValueObserver writeValueObserver) throws IllegalArgumentException {
        AppMethods.checkNull(writeValueObserver, "WriteValueObserver");
        // Observers are kept in registration order, and a duplicate is added again without a
        // check.
        s_write_value_observer_arraylist.add(writeValueObserver);
    }


    /**
     * Unregisters a previously registered write value observer from receiving write value related events.
     *
     * @param writeValueObserver The write value observer interface to be unregistered.
     * @throws IllegalArgumentException throws when WriteValueObserver null passed
     * @see WriteValueObserver
     */

    public void unregister(@NonNull WriteValueObserver writeValueObserver) throws IllegalArgumentException {
        AppMethods.checkNull(writeValueObserver, "WriteValueObserver");
        if (s_write_value_observer_arraylist != null) {
            if (s_write_value_observer_arraylist.contains(writeValueObserver)) {
                s_write_value_observer_arraylist.remove(writeValueObserver);
            }
        }
    }



    /**
     * Registers a rssi observer to receive rssi related events.
     *
     * @param rssiObserver The rssi observer interface to be registered.
     * @throws IllegalArgumentException throws when RSSIObserver null passed
     * @see RSSIObserver
     */
    public void register(@NonNull RSSIObserver rssiObserver) throws IllegalArgumentException {
        AppMethods.checkNull(rssiObserver, "RSSIObserver");
        // Observers are kept in registration order, and a duplicate is added again without a
        // check.
        s_rssi_observer_arraylist.add(rssiObserver);
    }



    /**
     * Unregisters a previously registered rssi observer from receiving rssi related events.
     *
     * @param rssiObserver The rssi observer interface to be unregistered.
     * @throws IllegalArgumentException throws when RSSIObserver null passed
     * @see RSSIObserver
     */

    public void unregister(@NonNull RSSIObserver rssiObserver) throws IllegalArgumentException {
        AppMethods.checkNull(rssiObserver, "RSSIObserver");
        if (s_rssi_observer_arraylist != null) {
            if (s_rssi_observer_arraylist.contains(rssiObserver)) {
                s_rssi_observer_arraylist.remove(rssiObserver);
            }
        }
    }



}
