/*
 * Drives NCDevice against Robolectric's shadow Bluetooth stack and checks what reaches callers and
 * observers. One Recorder serves as every callback and, once setUpDevice registers it, as every
 * observer. It turns each report into a string in events, so each test asserts the exact sequence.
 * Tests connect through link(), which only opens the GATT link, or through connect(), which also
 * offers one service and runs discovery before clearing events. GATT callbacks are sometimes fired
 * by hand through the shadow to stage failures, notifications and RSSI readings.
 */
package com.zalbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.CompleteCallback;
import com.zalbebex.observer.ConnectionObserver;
import com.zalbebex.observer.DiscoverChannelsCallback;
import com.zalbebex.observer.DiscoverDescriptorCallback;
import com.zalbebex.observer.DiscoverServicesCallback;
import com.zalbebex.observer.RSSIObserver;
import com.zalbebex.observer.ReadValueCallback;
import com.zalbebex.observer.ReadValueObserver;
import com.zalbebex.observer.WriteValueObserver;
import com.zalbebex.util.AppMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceTest extends HostTest {
    /**
     * UUIDs for the staged peripheral: connect() builds a service from SERVICE holding
     * MEASUREMENT, which has a CCCD descriptor, and CONTROL. MISSING is never offered, so every
     * lookup with it takes a not-found path.
     */
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID MISSING = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    /** Everything the library reports, in the order it arrived. */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A single object passed wherever a callback or observer is needed, so every report lands in
     * events in arrival order.
     */
    final Recorder recorder = new Recorder();
    BluetoothDevice peripheral;
    NCDevice device;
    /**
     * Set only by connect() and kept so a test can change its value and fire
     * onCharacteristicChanged with it.
     */
    BluetoothGattCharacteristic measurement;
    /**
     * The first BluetoothGatt the shadow device handed out, captured in link(); it stays null in
     * tests that never link.
     */
    BluetoothGatt gatt;

    /**
     * Formats reports as short strings, such as "error <code> <message>" for failures and "read",
     * "update" or "written" followed by the bytes, so whole sequences compare with assertEquals.
     * Device and characteristic arguments are ignored, and the NCError given to value observers is
     * not recorded.
     */
    class Recorder implements CompleteCallback, ReadValueCallback, ConnectionObserver, ReadValueObserver,
            WriteValueObserver, RSSIObserver {
        public void successBlock() { events.add("success"); }
        public void successBlock(byte[] value) { events.add("read " + Arrays.toString(value)); }
        public void errorBlock(NCError error) { events.add("error " + error.getCode() + " " + error.getMessage()); }
        public void connected(NCDevice d) { events.add("connected"); }
        public void disconnected(NCDevice d) { events.add("disconnected"); }
        /**
         * Observer report for a value that was read or notified; one successful readValue yields
         * both a read event and this update event.
         */
        public void didUpdateValue(NCDevice d, byte[] value, BluetoothGattCharacteristic c, NCError error) {
            events.add("update " + Arrays.toString(value));
        }
        public void didWriteValue(NCDevice d, byte[] value, BluetoothGattCharacteristic c, NCError error) {
            events.add("written " + Arrays.toString(value));
        }
        public void didReadRSSI(NCDevice d, int rssi, NCError error) { events.add("rssi " + rssi); }
    }

    /**
     * Discovery callbacks forward failures to the recorder so errors from every call share one
     * format; successes record only a count.
     */
    DiscoverServicesCallback services() {
        return new DiscoverServicesCallback() {
            public void successBlock(List<BluetoothGattService> services) { events.add("services " + services.size()); }
            public void errorBlock(NCError error) { recorder.errorBlock(error); }
        };
    }

    DiscoverChannelsCallback channels() {
        return new DiscoverChannelsCallback() {
            public void successBlock(List<BluetoothGattCharacteristic> c) { events.add("channels " + c.size()); }
            public void errorBlock(NCError error) { recorder.errorBlock(error); }
        };
    }

    DiscoverDescriptorCallback descriptors() {
        return new DiscoverDescriptorCallback() {
            // Records the first descriptor's UUID, so it needs a non-empty list; the test expects
            // a characteristic without descriptors to come back as error 35, not as an empty
            // success.
            public void successBlock(List<BluetoothGattDescriptor> d) { events.add("descriptors " + d.get(0).getUuid()); }
            public void errorBlock(NCError error) { recorder.errorBlock(error); }
        };
    }

    @Before
    public void setUpDevice() {
        peripheral = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Wraps the shadow remote device in an NCDevice built from a synthetic advertisement with
        // an RSSI of -50, not from a real scan.
        device = new NCDevice(ScanTest.advert("00:11:22:33:44:55", "sensor", ScanTest.HEART), "sensor",
                peripheral, peripheral.getAddress(), -50);
        // A short timeout keeps connectTimesOutWhenTheDeviceNeverAnswers fast; the sleep in
        // answeredRequestsDoNotTimeOutLater is sized against it.
        device.setTimeout(1);
        // The casts pick the register overload for each observer interface; Recorder implements
        // all of them, so an uncast call would be ambiguous.
        manager.register((ConnectionObserver) recorder);
        manager.register((ReadValueObserver) recorder);
        manager.register((WriteValueObserver) recorder);
        manager.register((RSSIObserver) recorder);
    }

    @After
    public void tearDown() {
        // Connected tests start RSSI polling on a timer, and cancelling it stops polls from
        // running on after the test.
        if (device.rssi_timer != null) {
            device.rssi_timer.cancel();
        }
        // The manager comes from sharedInstance, so the recorder is removed to keep it from
        // hearing anything after this test.
        manager.unregister((ConnectionObserver) recorder);
        manager.unregister((ReadValueObserver) recorder);
        manager.unregister((WriteValueObserver) recorder);
        manager.unregister((RSSIObserver) recorder);
    }

    /** Connects as a caller would, the peripheral accepting the link. */
    void link() throws InterruptedException {
        // The GATT object appears only after connect has moved the device to Connecting, so that
        // state is polled before the shadow's gatt list is read.
        device.connect(app, 1, recorder);
        waitFor(() -> "Connecting".equals(device.getDevice_state()));
        // Takes the first gatt the shadow handed out; connectTimesOutWhenTheDeviceNeverAnswers
        // shows that each connect call adds another.
        gatt = shadowOf(peripheral).getBluetoothGatts().get(0);
        // Reports a successful link through the shadow, which yields success for the connect
        // callback and then connected for the observers.
        shadowOf(peripheral).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Connects and discovers as a caller would, the peripheral offering one service with two
     * characteristics.
     */
    void connect() throws InterruptedException {
        link();
        // One primary service: MEASUREMENT is readable and notifying, starts as 1,2,3 and carries
        // a CCCD holding 0,0. CONTROL is writable with and without response, has no descriptors
        // and no read property, which the error 35 and error 14 cases rely on.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.setValue(new byte[] {1, 2, 3});
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        cccd.setValue(new byte[] {0, 0});
        measurement.addDescriptor(cccd);
        service.addCharacteristic(measurement);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow().addDiscoverableService(service);
        // Also lists the peripheral as GATT-connected on the host BluetoothManager, apart from the
        // simulated link.
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, peripheral);
        // Events are cleared after discovery so each test sees only the reports its own calls
        // cause.
        device.discover(services());
        events.clear();
    }

    ShadowBluetoothGatt shadow() {
        return shadowOf(gatt);
    }

    @Test
    public void connectReportsTheLink() throws Exception {
        link();
        // Order matters: the connect callback's success comes before the observers' connected
        // event.
        assertEquals(Arrays.asList("success", "connected"), events);
        assertTrue(device.is_connected());
        assertEquals("Connected", device.getDevice_state());
    }

    @Test
    public void connectTimesOutWhenTheDeviceNeverAnswers() throws Exception {
        // No connection change is simulated, so the attempt must end in the timeout error with
        // code 5.
        device.connect(app, 1, recorder);
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error 5 Connection time out"), events);
        // A retry opens a second GATT object, and the first is by then closed, so a timed-out
        // attempt leaves no open gatt behind.
        device.connect(app, 1, recorder);
        waitFor(() -> shadowOf(peripheral).getBluetoothGatts().size() == 2);
        assertTrue(shadowOf(shadowOf(peripheral).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void everyOperationBeforeConnectIsRefused() {
        device.disconnect(recorder);
        device.discover(services());
        device.discoverServices(new ArrayList<>(), services());
        device.discoverChannels(SERVICE, channels());
        device.discoverDescriptors(MEASUREMENT, descriptors());
        device.readValue(SERVICE, MEASUREMENT, recorder);
        device.readDescriptorValue(SERVICE, MEASUREMENT, CCCD, recorder);
        device.write(SERVICE, CONTROL, new byte[] {1}, true, recorder);
        device.writeDescriptorValue(SERVICE, MEASUREMENT, CCCD, new byte[] {1}, recorder);
        device.subscribe(SERVICE, MEASUREMENT, CCCD, true, recorder);
        assertEquals(10, events.size());
        for (String event : events) {
            assertEquals("error 6 Device disconnected", event);
        }
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        connect();
        // Only the callback's success is recorded; a caller's disconnect yields no observer
        // disconnected event here.
        device.disconnect(recorder);
        assertEquals(Arrays.asList("success"), events);
        assertEquals("Disconnected", device.getDevice_state());
        assertFalse(device.is_connected());
        // Disconnecting also drops the GATT reference and closes the shadow gatt.
        assertNull(device.getBluetoothGatt());
        assertTrue(shadow().isClosed());
    }

    @Test
    public void discoverFindsServicesCharacteristicsAndDescriptors() throws Exception {
        connect();
        // Discovery on an already discovered device still reports the one service again.
        device.discover(services());
        device.discoverServices(new ArrayList<>(Arrays.asList(SERVICE)), services());
        device.discoverServices(new ArrayList<>(Arrays.asList(SERVICE, MISSING)), services());
        device.discoverChannels(SERVICE, channels());
        device.discoverChannels(MISSING, channels());
        device.discoverDescriptors(MEASUREMENT, descriptors());
        device.discoverDescriptors(CONTROL, descriptors());
        device.discoverDescriptors(MISSING, descriptors());
        // Codes expected: 7 when a requested service is absent, even beside a present one; 8 for
        // an unknown service's characteristics or an unknown characteristic; 35 when a
        // characteristic has no descriptors.
        assertEquals(Arrays.asList("services 1", "services 1", "error 7 " + MISSING + " service not found",
                "channels 2", "error 8 No characteristics found for " + MISSING, "descriptors " + CCCD,
                "error 35 No any descriptor found for " + CONTROL,
                "error 8 " + MISSING + " characteristic not found"), events);
        // Discovery also caches the services and characteristics it found on the device.
        assertEquals(SERVICE, device.getServices().get(0).getUuid());
        assertEquals(2, device.getCharacteristics().size());
    }

    @Test
    public void failedDiscoveryReachesThePendingRequest() throws Exception {
        // Only link(), so nothing is discovered yet. Each request stays pending until
        // onServicesDiscovered is fired by hand with GATT_FAILURE, and then that request gets
        // error 38.
        link();
        device.discoverChannels(SERVICE, channels());
        shadow().getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        device.discoverDescriptors(MEASUREMENT, descriptors());
        shadow().getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList("success", "connected", "error 38 Service discover fail",
                "error 38 Service discover fail"), events);
    }

    @Test
    public void readValueDeliversTheBytes() throws Exception {
        connect();
        // A successful read reports twice: the callback's read event, then the observers' update
        // with the same bytes.
        device.readValue(SERVICE, MEASUREMENT, recorder);
        device.readValue(SERVICE, MISSING, recorder);
        // CONTROL exists but lacks the read property, giving code 14 instead of a not-found error.
        device.readValue(SERVICE, CONTROL, recorder);
        assertEquals(Arrays.asList("read [1, 2, 3]", "update [1, 2, 3]",
                "error 8 " + MISSING + " characteristic not found",
                "error 14 Not found read property in " + CONTROL), events);
    }

    @Test
    public void readDescriptorValueDeliversTheBytes() throws Exception {
        connect();
        // The CCCD was set to 0,0 in connect(), so those are the bytes read back.
        device.readDescriptorValue(SERVICE, MEASUREMENT, CCCD, recorder);
        device.readDescriptorValue(SERVICE, MEASUREMENT, MISSING, recorder);
        assertEquals(Arrays.asList("read [0, 0]", "error 35 " + MISSING + " descriptor not found"), events);
    }

    @Test
    public void writeReachesThePeripheral() throws Exception {
        connect();
        // Writes with and without response both reach the shadow, each giving the callback's
        // success and then the observers' written event. MEASUREMENT has no write property, so
        // writing to it gives code 15.
        device.write(SERVICE, CONTROL, new byte[] {4, 5}, true, recorder);
        assertArrayEquals(new byte[] {4, 5}, shadow().getLatestWrittenBytes());
        device.write(SERVICE, CONTROL, new byte[] {6}, false, recorder);
        assertArrayEquals(new byte[] {6}, shadow().getLatestWrittenBytes());
        device.write(SERVICE, MEASUREMENT, new byte[] {7}, true, recorder);
        assertEquals(Arrays.asList("success", "written [4, 5]", "success", "written [6]",
                "error 15 Not found write property in " + MEASUREMENT), events);
    }

    @Test
    public void writeDescriptorValueReachesThePeripheral() throws Exception {
        connect();
        // Descriptor writes report only the callback's success, with no written event for
        // observers.
        device.writeDescriptorValue(SERVICE, MEASUREMENT, CCCD, new byte[] {9, 8}, recorder);
        assertArrayEquals(new byte[] {9, 8}, shadow().getLatestWrittenBytes());
        assertEquals(Arrays.asList("success"), events);
    }

    @Test
    public void subscribeSwitchesNotificationsThroughTheCccd() throws Exception {
        connect();
        // Subscribing writes the standard enable value to the CCCD; unsubscribing writes the
        // disable value.
        device.subscribe(SERVICE, MEASUREMENT, CCCD, true, recorder);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadow().getLatestWrittenBytes());
        measurement.setValue(new byte[] {42});
        // A notification fired by hand reaches observers as an update carrying the
        // characteristic's new value.
        shadow().getGattCallback().onCharacteristicChanged(gatt, measurement);
        device.subscribe(SERVICE, MEASUREMENT, CCCD, false, recorder);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadow().getLatestWrittenBytes());
        assertEquals(Arrays.asList("success", "update [42]", "success"), events);
    }

    @Test
    public void answeredRequestsDoNotTimeOutLater() throws Exception {
        connect();
        device.readValue(SERVICE, MEASUREMENT, recorder);
        device.readDescriptorValue(SERVICE, MEASUREMENT, CCCD, recorder);
        device.write(SERVICE, CONTROL, new byte[] {1}, true, recorder);
        device.writeDescriptorValue(SERVICE, MEASUREMENT, CCCD, new byte[] {1, 0}, recorder);
        device.subscribe(SERVICE, MEASUREMENT, CCCD, true, recorder);
        // Sleeps 1.5 s so that any request timer armed by the calls above has time to fire; a
        // timer that its answer did not cancel would add an error event.
        Thread.sleep(1500);
        for (String event : events) {
            assertFalse(event, event.startsWith("error"));
        }
    }

    @Test
    public void rssiIsPolledAndAveragedOverTenReadings() throws Exception {
        connect();
        // The shadow answers the library's own RSSI polls with this value, so seeing rssi -70
        // shows polling runs after connect.
        shadow().setRssi(-70);
        waitFor(() -> events.contains("rssi -70"));
        // Polling is stopped and the readings it gathered are dropped, so the ten readings fired
        // below are the only ones averaged.
        device.rssi_timer.cancel();
        device.rssi_list.clear();
        // Readings -60, -62 and so on to -78 sum to -690, an average of -69. The list is empty
        // afterwards, so each batch of ten is averaged and then discarded.
        for (int i = 0; i < 10; i++) {
            shadow().getGattCallback().onReadRemoteRssi(gatt, -60 - 2 * i, BluetoothGatt.GATT_SUCCESS);
        }
        assertEquals(-69, device.getAverage_rssi());
        assertTrue(device.rssi_list.isEmpty());
    }

    @Test
    public void disconnectStatusesHaveTheirMessages() throws Exception {
        connect();
        // Statuses 0, 8, 19, 22 and 133 each map to their own message, while 1 falls back to
        // Device disconnected. Each status gives an error with that status as its code, then an
        // observer disconnected event.
        for (int status : new int[] {0, 8, 19, 22, 133, 1}) {
            shadowOf(peripheral).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
        }
        assertEquals(Arrays.asList("error 0 Programmatically disconnected", "disconnected",
                "error 8 Device went out of range", "disconnected",
                "error 19 Disconnected by device", "disconnected",
                "error 22 Issue with bond", "disconnected",
                "error 133 Device not found", "disconnected",
                "error 1 Device disconnected", "disconnected"), events);
        assertEquals("Disconnected", device.getDevice_state());
    }

    @Test
    public void gattStatusesAndRssiAverageFollowTheirRules() {
        // Each listed GATT status keeps its number as the code and gets its own message; 257 gets
        // the generic BluetoothGatt error.
        String[][] statuses = {{"2", "GATT read operation is not permitted"},
                {"3", "GATT write operation is not permitted"},
                {"5", "Insufficient authentication for a given operation"},
                {"6", "The given request is not supported"},
                {"7", "A read or write operation was requested with an invalid offset"},
                {"13", "A write operation exceeds the maximum length of the attribute"},
                {"15", "Insufficient encryption for a given operation"},
                {"143", "A remote device connection is congested"},
                {"257", "BluetoothGatt error"}};
        for (String[] s : statuses) {
            NCError error = AppMethods.getErrorOfBluetoothGatt(Integer.parseInt(s[0]));
            assertEquals(s[1], error.getMessage());
            assertEquals(Integer.parseInt(s[0]), error.getCode());
        }
        // -60, -61 and -62 average exactly -61. For -1 and -2 the expected -1 is the mean of -1.5
        // truncated toward zero, as Java integer division does.
        assertEquals(-61, AppMethods.getAverageRssi(new ArrayList<>(Arrays.asList(-60, -61, -62))));
        assertEquals(-1, AppMethods.getAverageRssi(new ArrayList<>(Arrays.asList(-1, -2))));
    }
}
