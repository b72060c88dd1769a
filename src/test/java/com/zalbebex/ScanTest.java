/*
 * Checks NCBluetoothManager's scanning against Robolectric's shadow scanner. Scan results are
 * either queued on the shadow before a scan starts or pushed straight into the registered
 * ScanCallbacks by deliver(). Reports go into found from the scan callback, discovered and events
 * from the scanning observer, logs from the log observer, and errors. Tests start from the host
 * that HostTest prepares and change it to probe the refusal checks, while tearDown stops any scan
 * and unregisters the observers from the shared manager. advert() also supplies DeviceTest with
 * its synthetic advertisement.
 */
package com.zalbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.ParcelUuid;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.LogObserver;
import com.zalbebex.observer.ScaningCallback;
import com.zalbebex.observer.ScanningObserver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanTest extends HostTest {
    static final ParcelUuid HEART = ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid BATTERY = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Copy-on-write lists, since reports can be added from the library's threads while the test
     * thread reads them.
     */
    final List<String> found = new CopyOnWriteArrayList<>();
    final List<String> discovered = new CopyOnWriteArrayList<>();
    /**
     * Every scanningEvent flag in order: true on start, false on stop.
     */
    final List<Boolean> events = new CopyOnWriteArrayList<>();
    final List<String> logs = new CopyOnWriteArrayList<>();
    final List<NCError> errors = new CopyOnWriteArrayList<>();

    final ScaningCallback callback = new ScaningCallback() {
        public void scanBlock(NCDevice device) { found.add(device.getPeripheral_uuid()); }
        public void errorBlock(NCError error) { errors.add(error); }
    };
    final ScanningObserver observer = new ScanningObserver() {
        public void deviceDiscovered(NCDevice device) { discovered.add(device.getDevice_name()); }
        public void scanningEvent(boolean is_scaning) { events.add(is_scaning); }
    };
    /**
     * The log observer as a method reference: each log line is appended unchanged.
     */
    final LogObserver log = logs::add;

    @After
    public void tearDown() {
        manager.stopScan();
        manager.unregister(observer);
        manager.unregister(log);
    }

    /**
     * Builds a raw advertisement of two AD structures, each a length byte counting the type byte
     * plus data, then the type and the data: first the complete local name, then one 16-bit
     * service UUID.
     */
    static ScanResult advert(String address, String name, ParcelUuid service) {
        // Takes bits 32 to 47 of the UUID, its 16-bit short form: for HEART the high half
        // 0x0000180d00001000 shifted right by 32 is 0x180d.
        int uuid16 = (int) (service.getUuid().getMostSignificantBits() >>> 32) & 0xffff;
        byte[] text = name.getBytes();
        // Six extra bytes: two for the name's length and type, four for the UUID structure's
        // length, type and two data bytes; the name "one" gives 9 bytes in all.
        byte[] record = new byte[text.length + 6];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        // Length 3 covers the type byte and the two UUID bytes.
        record[text.length + 2] = 3;
        record[text.length + 3] = 0x03; // complete list of 16-bit service UUIDs
        // Little-endian, low byte first: 0x0d and then 0x18 for HEART.
        record[text.length + 4] = (byte) uuid16;
        record[text.length + 5] = (byte) (uuid16 >> 8);
        // The RSSI of -60 and the timestamp of 0 are fixed for every advert.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, 0);
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Calls onScanResult on every callback the shadow scanner holds, as if the platform had
     * matched the result; with no scan running, nothing is delivered.
     */
    void deliver(ScanResult result) {
        for (ScanCallback c : scanner().getScanCallbacks()) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void sharedInstanceIsOneManagerAndNeedsAContext() {
        // Every call returns the same manager, and a null context is refused with an
        // IllegalArgumentException carrying this message.
        assertSame(manager, NCBluetoothManager.sharedInstance(app));
        try {
            NCBluetoothManager.sharedInstance(null);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException e) {
            assertEquals("Context must not be null", e.getMessage());
        }
    }

    @Test
    public void bluetoothAndBleChecksFollowTheHost() {
        assertTrue(manager.isBluetoothON());
        assertTrue(manager.isBLESupported());
        shadowOf(adapter).setEnabled(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.isBluetoothON());
        assertFalse(manager.isBLESupported());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(manager.isBluetoothON());
    }

    @Test
    public void observersHearEventsUntilUnregistered() throws Exception {
        manager.register(observer);
        manager.register(log);
        // A null service list starts an unfiltered scan, and duration 0 leaves it running until
        // stopScan.
        manager.startScan(null, true, 0, callback);
        waitFor(() -> events.contains(true));
        assertTrue(logs.contains("isScanStart: true"));
        // After unregistering, the observers hear nothing more, not even the stop, while the scan
        // callback still gets the later result.
        manager.unregister(observer);
        manager.unregister(log);
        int heard = logs.size();
        deliver(advert("00:00:00:00:00:01", "one", HEART));
        manager.stopScan();
        assertEquals(Arrays.asList(true), events);
        assertTrue(discovered.isEmpty());
        assertEquals(heard, logs.size());
        assertEquals(1, found.size());
    }

    @Test
    public void activeScanReportsEachAddressOnceUntilStopped() throws Exception {
        manager.register(observer);
        manager.startScan(new ArrayList<>(), true, 0, callback);
        waitFor(() -> events.contains(true));
        // isScanning stays false after the start event until a first result arrives.
        assertFalse(manager.isScanning());
        deliver(advert("00:00:00:00:00:01", "one", HEART));
        // A repeated address is reported only once, to both the callback and the observer.
        deliver(advert("00:00:00:00:00:01", "one", HEART));
        deliver(advert("00:00:00:00:00:02", "two", BATTERY));
        assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:02"), found);
        assertEquals(Arrays.asList("one", "two"), discovered);
        assertTrue(manager.isScanning());
        manager.stopScan();
        assertEquals(Arrays.asList(true, false), events);
        assertFalse(manager.isScanning());
    }

    @Test
    public void serviceFilterLetsOnlyMatchingDevicesThrough() throws Exception {
        // Results are queued on the shadow before the scan starts; with a HEART filter only the
        // heart device may reach the observer.
        scanner().addScanResult(advert("00:00:00:00:00:01", "heart", HEART));
        scanner().addScanResult(advert("00:00:00:00:00:02", "battery", BATTERY));
        manager.register(observer);
        manager.startScan(new ArrayList<>(Arrays.asList(HEART)), true, 0, callback);
        waitFor(() -> events.contains(true));
        assertEquals(Arrays.asList("heart"), discovered);
    }

    @Test
    public void durationEndsTheScan() throws Exception {
        manager.register(observer);
        // A duration of 1 ends the scan without stopScan: a false event follows and no
        // ScanCallback is left on the scanner.
        manager.startScan(null, true, 1, callback);
        waitFor(() -> events.contains(true));
        deliver(advert("00:00:00:00:00:01", "one", HEART));
        // Receiving a result marks the manager as scanning, as in the active-scan test.
        assertTrue(manager.isScanning());
        waitFor(() -> events.contains(false));
        assertFalse(manager.isScanning());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /**
     * Expects exactly one error from a refused start, with the given code and message; errors is
     * cleared first so each call checks only its own refusal.
     */
    void assertScanRefused(int code, String message) {
        errors.clear();
        manager.startScan(null, true, 0, callback);
        assertEquals(1, errors.size());
        assertEquals(code, errors.get(0).getCode());
        assertEquals(message, errors.get(0).getMessage());
    }

    @Test
    public void startScanChecksHostInOrder() {
        // All four preconditions are broken and then fixed one at a time. Each refusal names the
        // first one still failing, so the checks run in this order: Bluetooth on (1), BLE
        // supported (30), fine location permission (31), GPS on (32).
        shadowOf(adapter).setEnabled(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertScanRefused(1, "Bluetooth is not active");
        shadowOf(adapter).setEnabled(true);
        assertScanRefused(30, "BLE not supported in this device");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertScanRefused(31, "Location permission access denied");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertScanRefused(32, "Location is not active, Need to on location for scan BLE device");
        // No refused start left a platform scan callback registered.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void scanFailureReportsResourceTextAndCode() throws Exception {
        manager.register(observer);
        manager.startScan(null, true, 0, callback);
        waitFor(() -> events.contains(true));
        // A known failure code gets its descriptive text after "Scan failed: ", while an unknown
        // one such as 42 gets plain "Scan failed"; both keep the raw code.
        for (ScanCallback c : scanner().getScanCallbacks()) {
            c.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            c.onScanFailed(42);
        }
        assertEquals("Scan failed: Fails to start scan due an internal error", errors.get(0).getMessage());
        assertEquals(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, errors.get(0).getCode());
        assertEquals("Scan failed", errors.get(1).getMessage());
        assertEquals(42, errors.get(1).getCode());
    }
}
