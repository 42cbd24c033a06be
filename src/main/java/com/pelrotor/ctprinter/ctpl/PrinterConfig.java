/*
 * Holds static constants for the printer protocol and connections: timeouts, retry limits,
 * two-byte command code tables, and field layouts for three device data blocks. The static block
 * fills each layout as key to (name, byte width) and then sums the widths into the block's total
 * length. getWriteThrottle maps a model name to the BLE write pacing used while sending.
 */
package com.pelrotor.ctprinter.ctpl;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.AbstractMap;

final class PrinterConfig {

    /**
     * 30 seconds.
     */
    protected static final long CONNECT_TIMEOUT_MS = 30000;
    protected static final int INVALID_VALUE = -1;
    protected static final int MAX_RETRIES = 5;
    protected static final byte FLAG_DEFAULT = 4;
    protected static final byte STATUS_CODE_6 = 6;
    protected static final int RETRY_LIMIT = 23;
    protected static final byte CMD_PREFIX_1 = 1;

    /**
     * Appended to the app's package name to form the USB permission reply action that
     * ConnectionStateReceiver matches.
     */
    protected static final String USB_PERMISSION_ACTION_SUFFIX = ".usb_permission_resp";

    protected static final byte ACCESS_PRIVATE = 2;
    protected static final byte ACCESS_PROTECTED = 5;
    protected static final byte ACCESS_PUBLIC = 0x00;
    /**
     * Each entry is a two-byte code pair; negative literals are byte values above 0x7F written in
     * signed form.
     */
    protected static final byte[][] PARAM_CODES;
    protected static final byte[][] INFO_CODES;
    protected static final byte[][] STATUS_CODES;
    protected static final byte[][] FUNCTION_CODES;
    protected static final byte[][] ERROR_CODES;
    protected static final int PRINT_SETTING_LENGTH;
    protected static final byte[] PRINT_SETTING_KEYS;
    protected static final int SYSTEM_STATUS_LENGTH;
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> SYSTEM_STATUS_FIELDS;
    protected static final byte[] SYSTEM_STATUS_KEYS;
    protected static final int DEVICE_INFO_LENGTH;
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> DEVICE_INFO_FIELDS;
    protected static final byte[] DEVICE_INFO_KEYS;
    /**
     * 0x100 is 256 bytes.
     */
    protected static final int MAX_PAYLOAD_LENGTH = 0x100;
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> PRINT_SETTING_FIELDS;

    /**
     * 20 seconds.
     */
    protected static final long SCAN_TIMEOUT_MS = 20000;

    protected static final String[] DEFAULT_PIN_CODES = new String[]{"0000", "1234"};
    /**
     * The standard Serial Port Profile service UUID used for classic Bluetooth serial links.
     */
    protected static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    static {
        INFO_CODES = new byte[][]{
                new byte[]{2, 2},
                new byte[]{2, 3},
                new byte[]{2, 4},
                new byte[]{2, 0x11},
                new byte[]{2, 0x12},
                new byte[]{2, 0x13}
        };
        PARAM_CODES = new byte[][]{
                new byte[]{5, 36},
                new byte[]{5, 34},
                new byte[]{5, 3},
                new byte[]{5, 2},
                new byte[]{1, 1},
                new byte[]{1, 22},
                new byte[]{5, 42},
                new byte[]{1, -1},
                new byte[]{1, 9},
                new byte[]{1, 16},
                new byte[]{1, 17},
                new byte[]{1, 20},
                new byte[]{1, 5},
                new byte[]{1, 6},
                new byte[]{1, 8},
                new byte[]{1, 18},
                new byte[]{1, 19},
                new byte[]{5, 41},
                new byte[]{5, 32},
                new byte[]{1, 21}
        };
        STATUS_CODES = new byte[][]{
                new byte[]{6, 2},
                new byte[]{4, 2},
                new byte[]{5, 53},
                new byte[]{5, 17},
                new byte[]{5, 7},
                new byte[]{5, 2},
                new byte[]{5, 3},
                new byte[]{5, 18},
                new byte[]{5, 51},
                new byte[]{5, 6},
                new byte[]{5, 52},
                new byte[]{6, 3},
                new byte[]{6, 4},
                new byte[]{5, 4},
                new byte[]{6, 8}
        };
        FUNCTION_CODES = new byte[][]{
                new byte[]{5, 52},
                new byte[]{5, 17},
                new byte[]{5, 7},
                new byte[]{5, 18},
                new byte[]{5, 49}
        };
        ERROR_CODES = new byte[][]{
                new byte[]{1, -127},
                new byte[]{5, -127},
                new byte[]{5, -126},
                new byte[]{5, -125},
                new byte[]{5, -122},
                new byte[]{5, -121},
                new byte[]{5, -120},
                new byte[]{5, -111},
                new byte[]{5, -110},
                new byte[]{5, -106},
                new byte[]{5, -105},
                new byte[]{5, -103},
                new byte[]{5, -95},
                new byte[]{5, -91},
                new byte[]{5, -90},
                new byte[]{5, -89},
                new byte[]{2, -126}
        };
        // Keys are bytes widened to int; each layout maps a key to a field name and its width in
        // bytes.
        DEVICE_INFO_FIELDS = new SparseArray<>();
        PRINT_SETTING_FIELDS = new SparseArray<>();
        SYSTEM_STATUS_FIELDS = new SparseArray<>();
        DEVICE_INFO_KEYS = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        PRINT_SETTING_KEYS = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        SYSTEM_STATUS_KEYS = new byte[]{1, 2, 3, 4, 5};

        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[0], new AbstractMap.SimpleEntry<>("Model", 16));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[1], new AbstractMap.SimpleEntry<>("Dpi", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[2], new AbstractMap.SimpleEntry<>("SupportCompress", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[3], new AbstractMap.SimpleEntry<>("TwoColor", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[4], new AbstractMap.SimpleEntry<>("DeviceCutter", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[5], new AbstractMap.SimpleEntry<>("SupportCarbonDetection", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[6], new AbstractMap.SimpleEntry<>("DevicePrintMaxWidthMM", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[7], new AbstractMap.SimpleEntry<>("DevicePrintMaxHeightMM", 2));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[8], new AbstractMap.SimpleEntry<>("PrintAlignment", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[0], new AbstractMap.SimpleEntry<>("FunctionStatus", 4));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[1], new AbstractMap.SimpleEntry<>("PaperType", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[2], new AbstractMap.SimpleEntry<>("GapHeightMM", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[3], new AbstractMap.SimpleEntry<>("FeedOffsetMM", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[4], new AbstractMap.SimpleEntry<>("Density", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[5], new AbstractMap.SimpleEntry<>("Speed", 2));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[6], new AbstractMap.SimpleEntry<>("Direction", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[7], new AbstractMap.SimpleEntry<>("PrintOffsetYMM", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[8], new AbstractMap.SimpleEntry<>("PrintOffsetXMM", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[9], new AbstractMap.SimpleEntry<>("CalibrationMM", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[10], new AbstractMap.SimpleEntry<>("AutoShutdownMinute", 1));
        PRINT_SETTING_FIELDS.put(PRINT_SETTING_KEYS[11], new AbstractMap.SimpleEntry<>("MemoryBufferIdle", 4));
        SYSTEM_STATUS_FIELDS.put(SYSTEM_STATUS_KEYS[0], new AbstractMap.SimpleEntry<>("PrintMode", 1));
        SYSTEM_STATUS_FIELDS.put(SYSTEM_STATUS_KEYS[1], new AbstractMap.SimpleEntry<>("SerialNumber", 48));
        SYSTEM_STATUS_FIELDS.put(SYSTEM_STATUS_KEYS[2], new AbstractMap.SimpleEntry<>("FirmwareVersion", 16));
        SYSTEM_STATUS_FIELDS.put(SYSTEM_STATUS_KEYS[3], new AbstractMap.SimpleEntry<>("HardwareVersion", 6));
        SYSTEM_STATUS_FIELDS.put(SYSTEM_STATUS_KEYS[4], new AbstractMap.SimpleEntry<>("Battery", 1));
        // Each loop walks the key array for as many entries as the map holds. Every key must be
        // present, or get returns null and class initialisation fails.
        int index;
        int count = 0;
        for (index = 0; index < DEVICE_INFO_FIELDS.size(); ++index) {
            count += DEVICE_INFO_FIELDS.get(DEVICE_INFO_KEYS[index]).getValue();
        }
        // 16 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 1 = 25 bytes.
        DEVICE_INFO_LENGTH = count;
        count = 0;
        for (index = 0; index < PRINT_SETTING_FIELDS.size(); ++index) {
            count += PRINT_SETTING_FIELDS.get(PRINT_SETTING_KEYS[index]).getValue();
        }
        // 4 + 1 + 1 + 1 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 4 = 19 bytes.
        PRINT_SETTING_LENGTH = count;
        count = 0;
        for (index = 0; index < SYSTEM_STATUS_FIELDS.size(); ++index) {
            count += SYSTEM_STATUS_FIELDS.get(SYSTEM_STATUS_KEYS[index]).getValue();
        }
        // 1 + 48 + 16 + 6 + 1 = 72 bytes.
        SYSTEM_STATUS_LENGTH = count;
    }

    // BLE write throttle for a printer model; unknown or empty models get the default throttle.
    protected static long[] getWriteThrottle(String model){
        // Switching on a null String throws NullPointerException, so null is turned into "" and
        // falls to the default throttle.
        if(TextUtils.isEmpty(model)){
            model = "";
        }

        long throttleBytes;
        long throttleWaitMs;
        // Model names must match exactly, including case. Anything else gets 1433 bytes, 350 ms.
        switch (model){
            // Three models share the largest burst: 2048 bytes, then a 375 ms pause.
            case "F18":
            case "K20F":
            case "CT230B":
                throttleBytes = 2048;
                throttleWaitMs = 375;
                break;
            // Matched as this exact text, upper case included.
            case "0XFF":
                throttleBytes = 307;
                throttleWaitMs = 180;
                break;
            default:
                throttleBytes = 1433;
                throttleWaitMs = 350;
                break;
        }

        // The result is always {bytes between pauses, pause in ms}, in that order.
        return new long[]{throttleBytes, throttleWaitMs};
    }
}
