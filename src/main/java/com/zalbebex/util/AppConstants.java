/*
 * Holds the Bluetooth library's fixed values as public static final fields: integer error codes,
 * message texts for errors and disconnect causes, connection state labels, action names and
 * timeout messages. It has no methods and no mutable state. Code elsewhere reads the fields
 * directly, so changing a value changes it for any code that compares against it or shows it.
 */
package com.zalbebex.util;

/**
 * Every member is a static final field, so no instance is needed to reach any of them.
 */
public class AppConstants {

    /**
     * The error codes run from 1 to 39 with no gaps or repeats, each naming one failure kind. A
     * new code should take the next free number, 40, so that no two names share a value.
     */
    public final static int s_error_bluetooth_unavailable = 1;
    public final static int s_error_multiple_scan_not_supported =2;

    public final static int s_error_multiple_connect_not_supported =3;

    public final static int s_error_multiple_disconnect_not_supported =4;

    public final static int s_error_connection_timedout =5;

    public final static int s_error_not_connected = 6;
    public final static int s_error_missing_service =7;
    public final static int s_error_missing_characteristic = 8 ;

    public final static int s_error_cancelled = 9 ;

    public final static int s_error_explicit_disconnect = 10 ;

    public final static int s_error_unexpected_disconnect = 11 ;

    public final static int s_error_disconnect_queued = 12 ;

    public final static int s_error_listen_timedout = 13 ;

    public final static int s_error_read_failed = 14 ;

    public final static int s_error_write_failed = 15 ;

    public final static int s_error_missing_data = 16 ;

    public final static int s_error_data_outof_bounds = 17 ;

    public final static int s_error_unexpected_peripheral = 18 ;

    public final static int s_error_allow_duplicates_inbackground_not_supported = 19 ;

    public final static int s_error_missing_service_identifiers_inbackground = 20 ;

    public final static int s_error_background_taskrunning = 21 ;

    public final static int s_error_multiple_background_task_not_supported = 22 ;

    public final static int s_error_indefinite_flush = 23 ;


    /**
     * Numbering carries on at 24 after the blank lines; the gap in the source is layout only and
     * skips no value.
     */
    public final static int s_error_stopped = 24 ;
    public final static int s_error_background_restoration_in_progress = 25 ;
    public final static int s_error_startup_background_task_expired = 26 ;

    public final static int s_error_multiple_listen_trapped = 27 ;

    public final static int s_error_multiple_listen_replaced = 28 ;


    public final static int s_error_too_much_data = 29;
    public final static int s_error_ble_not_supported = 30;
    public final static int s_error_location_permission_denied = 31;
    public final static int s_error_location_unavailable = 32;

    public final static int s_error_ble_scanner_null = 33;

    public final static int  s_error_set_descriptor_fail = 34;
    public final static int  s_error_missing_descriptor =35;
    public final static int  s_error_read_descriptor_fail = 36;
    public final static int  s_error_write_descriptor_fail = 37;
    public final static int  s_error_service_discover_fail = 38;

    /**
     * s_error_exception is the highest code, 39, and unlike the others it names no single
     * Bluetooth step.
     */
    public final static int  s_error_exception = 39;


    /**
     * The message strings start here. They are separate from the numeric codes, and nothing in
     * this class links a text to a code.
     */
    public final static String bluetooth_not_active = "Bluetooth is not active";
    public final static String ble_not_supported = "BLE not supported in this device";
    public final static String scan_failed = "Scan failed";
    public final static String location_permission_denied = "Location permission access denied";
    public final static String location_not_active = "Location is not active, Need to on location for scan BLE device";


    /**
     * These two texts end in a space so that a name can be appended to form one sentence, for
     * example not_found_read_property followed by a characteristic name.
     */
    public final static String not_found_read_property = "Not found read property in ";
    public final static String not_found_write_property = "Not found write property in ";

    public final static String read_failed = "Read failed";
    /**
     * The three not_found texts start with a space so they read correctly after a prefix, as in a
     * service UUID followed by service_not_found giving the UUID, then " service not found".
     */
    public final static String char_not_found = " characteristic not found";
    public final static String service_not_found = " service not found";
    public final static String desc_not_found = " descriptor not found";
    public final static String read_desc_fail = "Read descriptor fail";
    public final static String write_descriptor_fail = "Write descriptor fail";
    public final static String write_failed = "Write failed";
    public final static String set_descriptor_fail = "Set descriptor fail";
    public final static String missing_value = "Missing value";
    public final static String device_disconnected = "Device disconnected";

    /**
     * The suffix of each disconnect_state name is the disconnect status, in decimal, that its
     * text describes.
     */
    public final static String disconnect_state_0 = "Programmatically disconnected";
    public final static String disconnect_state_8 = "Device went out of range";
    public final static String disconnect_state_19 = "Disconnected by device";
    public final static String disconnect_state_22 = "Issue with bond";
    public final static String disconnect_state_62 = "Device not found";
    /**
     * Like the not_found_property texts, this ends in a space so a name can be appended after it.
     */
    public final static String no_desc_found = "No any descriptor found for ";
    public final static String service_discover_fail = "Service discover fail";
    /**
     * Ends in a colon with no trailing space, so anything appended directly follows the colon with
     * nothing in between.
     */
    public final static String disconnect_error = "Disconnect error:";
    public final static String ble_scanner_null = "BLE scanner is null";






    /**
     * Connection state labels, written as plain title-case words rather than codes.
     */
    public final static String state_disconnecting = "Disconnecting";
    public final static String state_disconnected = "Disconnected";
    public final static String state_connected = "Connected";
    public final static String state_connecting = "Connecting";

    /**
     * Action names are camelCase identifiers, not sentences, so any exact string comparison
     * against them is case-sensitive.
     */
    public final static String action_discover = "discover";
    public final static String action_discover_services = "discoverServices";
    public final static String action_discover_characteristic = "discoverCharacteristics";
    public final static String action_discover_desc = "discoverDescriptor";
    public final static String action_read_value = "readValue";
    public final static String action_read_desc = "readDescriptorValue";
    public final static String action_write = "write";
    public final static String action_write_desc = "writeDescriptorValue";
    public final static String action_subscribe = "subscribe";

    /**
     * Most timeout texts share their name's suffix with an action above. The exceptions are
     * timeout_discover_char, which goes with action_discover_characteristic, and
     * timeout_write_value, which goes with action_write, so one name cannot always be built from
     * the other.
     */
    public final static String timeout_discover = "Discover time out";
    public final static String timeout_discover_services = "Discover services time out";
    public final static String timeout_discover_char = "Discover Characteristic time out";
    public final static String timeout_discover_desc = "Discover descriptor time out";
    public final static String timeout_read_value = "Read value time out";
    public final static String timeout_read_desc = "Read descriptor value time out";
    public final static String timeout_write_value = "write value time out";
    public final static String timeout_write_desc = "Write descriptor value time out";

    /**
     * timeout_subscribe matches action_subscribe, while timeout_connection has no action
     * counterpart.
     */
    public final static String timeout_subscribe = "Subscribe time out";
    public final static String timeout_connection = "Connection time out";




}
