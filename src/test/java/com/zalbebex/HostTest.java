/*
 * Shared Robolectric base for the tests. Before each test it makes a host on which scanning may
 * start: location and Bluetooth permissions granted, the adapter enabled, BLE reported and GPS on.
 * It then gives subclasses the application, the system Bluetooth objects and the library's
 * manager. waitFor lets tests block on results produced off the test thread.
 */
package com.zalbebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The Android host as a phone that may scan: Bluetooth on, BLE, fine location granted, GPS on. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter adapter;
    protected NCBluetoothManager manager;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        bluetoothManager = app.getSystemService(BluetoothManager.class);
        adapter = bluetoothManager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager = NCBluetoothManager.sharedInstance(app);
    }

    /** Waits, at most five seconds, for work on the library's own threads and timers. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only while the condition is false, so a condition already true
        // returns at once. Polling every 10 ms, a condition never met fails the test with "timed
        // out" after about five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
