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
     * One static 24576-byte direct buffer shared by every instance and subclass.
     */
    protected static volatile ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(24576);
    private volatile Device device = null;
    protected volatile long lastUpdateTime = 0L;
    protected volatile long startTime = 0L;
    /**
     * The timeout is in seconds, default 30, unlike the millisecond timeouts in PrinterConfig.
     */
    protected volatile long timeoutSec = 30L;
    protected volatile boolean isConnected = false;
    protected volatile boolean isReady = false;
    protected volatile boolean isBusy = false;

    public GattCallbackBase() {
    }

    protected abstract void onBusyChanged(final boolean isBusy);

    protected abstract void onConnectionStateChanged(final boolean isConnected);

    public Device getDevice() {
        return this.device;
    }

    protected void setDevice(final Device device) {
        this.device = device;
    }

    protected abstract void onGattConnected(final BluetoothGatt gatt);

    protected abstract void onNotificationChanged(final boolean isEnabled);

    protected abstract void onTimeout();
}
