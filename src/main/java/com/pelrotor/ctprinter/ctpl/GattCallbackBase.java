package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.nio.ByteBuffer;

/**
 * Base for the GATT callback. The fields are volatile so that writes made on the Bluetooth
 * callback thread are seen by other threads without locking.
 */
abstract class GattCallbackBase extends BluetoothGattCallback {
    /**
     * One static 24576-byte direct buffer shared by every instance and subclass; incoming
     * notification bytes collect here until whole frames can be parsed.
     */
    protected static volatile ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(24576);
    private volatile Device device = null;
    protected volatile long sentBytes = 0L;
    protected volatile long windowBytes = 0L;
    /**
     * Bytes written in one window, in KiB (default 30), beyond which BLE writes are throttled.
     */
    protected volatile long throttleThresholdKb = 30L;
    protected volatile boolean statusBlocked = false;
    protected volatile boolean suspended = false;
    protected volatile boolean fastMode = false;

    public GattCallbackBase() {
    }

    protected abstract void setFastMode(boolean fastMode);

    protected abstract void setStatusBlocked(boolean statusBlocked);

    public Device currentDevice() {
        return this.device;
    }

    protected void setCurrentDevice(Device device) {
        this.device = device;
    }

    protected abstract void writeNext(BluetoothGatt gatt);

    protected abstract void setSuspended(boolean suspended);

    protected abstract void reset();
}
