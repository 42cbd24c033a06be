/*
 * Holds one printer's connection settings for each transport (Bluetooth classic or BLE, Wi-Fi and
 * USB) together with the live handles opened for it. Plain fields are filled through the setters;
 * the socket, GATT, characteristic, endpoint and USB connection fields have no setters here and
 * are written directly by code in the same package. Most fields are volatile so that writes from
 * one thread are seen by others. copy produces a twin that shares those handles but has its own
 * state for backpressure and queueing.
 */
package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class Device {
    volatile String bluetoothMacAddr;
    private volatile String name;
    private volatile String deviceId;
    private volatile String wifiAddr;
    volatile int wifiPort;
    volatile CTPL.Port port;
    /**
     * Bytes per BLE write unless changed; copy carries the value over.
     */
    volatile int bleChunkSize = 20;
    volatile BluetoothSocket bluetoothSocket;

    volatile UsbDeviceConnection usbConnection;
    /**
     * -1 until set through the USB setters.
     */
    volatile int usbVendorId = -1;
    volatile int usbProductId = -1;
    volatile UsbEndpoint usbInEndpoint;
    volatile UsbEndpoint usbOutEndpoint;

    volatile Long lastActiveTime;

    volatile boolean backpressure = false;
    volatile boolean autoReconnect = false;
    /**
     * Outgoing packets; copy creates a synchronized LinkedList only when asked, otherwise the
     * field is null.
     */
    volatile List<byte[]> packetQueue;


    volatile BluetoothGatt bluetoothGatt;
    volatile BluetoothGattCharacteristic bleWriteCharacteristic;
    volatile BluetoothGattCharacteristic bleNotifyCharacteristic;

    /**
     * These three BLE UUID strings are the only plain fields that are not volatile.
     */
    String bleServiceUuid;
    String bleWriteUuid;
    String bleReadUuid;


    /**
     * Starts at PrinterConfig.MAX_RETRIES and is copied unchanged.
     */
    public volatile int retryCount = PrinterConfig.MAX_RETRIES;



    /**
     * Copies every setting and every handle reference, so the copy works on the same socket, GATT
     * object and USB connection as the original. backpressure always starts as false, and
     * needQueue decides whether packetQueue is a new empty synchronized list or null.
     */
    public Device copy(boolean needQueue) {
        Device newDevice = new Device();
        newDevice.port = this.port;
        newDevice.name = this.name;
        newDevice.deviceId = this.deviceId;
        newDevice.bluetoothMacAddr = this.bluetoothMacAddr;
        newDevice.bleServiceUuid = this.bleServiceUuid;
        newDevice.bleWriteUuid = this.bleWriteUuid;
        newDevice.bleReadUuid = this.bleReadUuid;
        newDevice.bleChunkSize = this.bleChunkSize;
        newDevice.usbVendorId = this.usbVendorId;
        newDevice.usbProductId = this.usbProductId;
        newDevice.usbInEndpoint = this.usbInEndpoint;
        newDevice.usbOutEndpoint = this.usbOutEndpoint;
        newDevice.usbConnection = this.usbConnection;
        newDevice.wifiAddr = this.wifiAddr;
        newDevice.wifiPort = this.wifiPort;
        newDevice.backpressure = false;
        newDevice.lastActiveTime = this.lastActiveTime;
        newDevice.autoReconnect = this.autoReconnect;
        if (needQueue)
            newDevice.packetQueue = Collections.synchronizedList(new LinkedList<>());
        else
            newDevice.packetQueue = null;
        newDevice.retryCount = this.retryCount;
        newDevice.bluetoothGatt = this.bluetoothGatt;

        newDevice.bleWriteCharacteristic = this.bleWriteCharacteristic;
        newDevice.bleNotifyCharacteristic = this.bleNotifyCharacteristic;
        newDevice.bluetoothSocket = this.bluetoothSocket;
        return newDevice;
    }

    public String getBluetoothMacAddr() {
        return bluetoothMacAddr;
    }

    public void setBleReadUUID(String uuid) {
        this.bleReadUuid = uuid;
    }

    public void setBleServiceUUID(String uuid) {
        this.bleServiceUuid = uuid;
    }

    public void setBleWriteUUID(String uuid) {
        this.bleWriteUuid = uuid;
    }

    public void setBluetoothMacAddr(String bluetoothMacAddr) {
        this.bluetoothMacAddr = bluetoothMacAddr;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(CTPL.Port port) {
        this.port = port;
    }

    public void setUsbDeviceProductId(int usbProductId) {
        this.usbProductId = usbProductId;
    }

    public void setUsbDeviceVendorId(int usbVendorId) {
        this.usbVendorId = usbVendorId;
    }

    public void setWifiAddr(String wifiAddr) {
        this.wifiAddr = wifiAddr;
    }

    public void setWifiPort(int wifiPort) {
        this.wifiPort = wifiPort;
    }

}
