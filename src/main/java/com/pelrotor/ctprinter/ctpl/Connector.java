/*
 * Connects an Android app to a printer over USB, classic Bluetooth RFCOMM (SPP) or BLE GATT, sends
 * byte payloads, and routes the printer's replies and connection status to a RespCallback. One
 * process-wide instance tracks each attempt through the volatile slots connectingDevice,
 * bondingDevice, retryDevice and connectedDevice, and static fields hold firmware and font
 * transfer progress. init must run first: it builds the main-looper handler that turns status (3)
 * and data (4096) messages into callback calls, and the BLE_QUEUE handler that feeds queued BLE
 * chunks one at a time. connect picks a transport, finishes the link on a scheduled pool, then
 * posts 256, 257 or 258, which starts a 200 ms read loop for SPP and USB; BLE replies arrive
 * through GATT notifications instead.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ctpl.ByteUtils;

/**
 * The private constructor and the holder class below give one instance per process; fields are
 * volatile because the main handler, the BLE_QUEUE thread, the GATT callbacks and pool threads all
 * read and replace them.
 */
final class Connector {
    /**
     * Thread whose looper backs writeHandler; init quits the previous one before building a new
     * one.
     */
    protected LooperThread bleThread;
    /**
     * Holds the requested device while an attempt runs; while its autoReconnect is true, connect
     * refuses new requests with 513.
     */
    private volatile Device connectingDevice;
    /**
     * Set only after the transport is open; writeData, the read loop and the BLE write chain all
     * read it, and isConnected also requires its autoReconnect to be false.
     */
    private volatile Device connectedDevice;
    /**
     * Device parked while SPP pairing or USB permission is pending; main message 0 clears its
     * autoReconnect and connects it again.
     */
    private volatile Device bondingDevice;
    /**
     * BLE device whose attempt failed with retries left; message 3 with arg2 2 connects it again.
     */
    private volatile Device retryDevice;
    private volatile Device standbyDevice;//保留字段，当前未使用
    protected volatile ScheduledExecutorService executor;//固定大小的线程池（数据读取、连接、BLE写入等都在这里操作）
    /**
     * Handler on bleThread; every message it receives advances the BLE write chain.
     */
    protected volatile Handler writeHandler;
    /**
     * Main-looper handler built by init; while it is null, connect reports 1 and postConnectStatus
     * and postDataMessage drop their messages.
     */
    protected volatile Handler mainHandler;
    /**
     * Receiver for bond-state broadcasts, registered only while an SPP bond is pending and removed
     * on the bond result or after CONNECT_TIMEOUT_MS.
     */
    private volatile BroadcastReceiver bondReceiver;
    /**
     * Registered once in init for the package-specific USB permission action; it also holds the
     * pin list used when the callback asks for automatic SPP bonding.
     */
    private volatile ConnectionStateReceiver usbReceiver;
    /**
     * Built by the first BLE connect and reused afterwards, so its suspended, blocked, fast-mode
     * and throttle fields carry over between connections until a BLE disconnect resets them.
     */
    private volatile GattCallbackBase gattCallback;
    /**
     * Application context from init; while it is null, connect reports status 1.
     */
    Context context;
    private RespCallback callback;
    /**
     * Run on the BLE_QUEUE thread when a write-chain message arrives and no BLE chunk is in flight
     * or queued.
     */
    private Runnable readyCallback;
    /**
     * Static; while true, writeNext keeps its throttle counters after the queue drains. A BLE
     * disconnect sets it back to false.
     */
    protected volatile static boolean writeInProgress = false;
    /**
     * Font transfer progress: index of the chunk last sent and the chunk size the printer
     * reported, both -1 when no transfer runs.
     */
    protected volatile static int fontPackageIndex = -1;
    protected volatile static int fontPackageSize = -1;
    /**
     * OTA firmware progress, with the same meaning and the same -1 reset as the font fields above.
     */
    protected volatile static int otaPackageIndex = -1;
    protected volatile static int otaPackageSize = -1;
    /**
     * Payloads kept between transfer steps; each is set to null when its checksum packet is sent
     * or when a step finds it empty.
     */
    protected volatile static byte[] otaData = null;
    protected volatile static byte[] fontData = null;

    private Connector() {
    }

    /**
     * @return 返回Connector实例/单例
     * @note 返回Connector实例
     */
    public static Connector getInstance() {
        // The instance is created when SingletonHolder is first loaded, which happens on the first
        // call here.
        return SingletonHolder.instance;
    }

    /**
     * @param application 传入参数:调用者的Application
     * @return 返回当前设备的CTPL_EXTRA,值为空则返回“9”
     * @note AndroidManifest.xml中需要添加该参数
     * @brief <pre><meta key="CTPL_EXTRA" value="1"></pre>
     */
    private String getCtplExtra(Application application) {
        String result = "";
        try {
            // An empty or absent value yields "9". An exception, such as a missing meta-data
            // bundle, yields "".
            Object value = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("CTPL_EXTRA");
            if (value == null) value = "";
            result = TextUtils.isEmpty(value.toString()) ? "9" : value.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @brief 确保线程池可用
     */
    private void ensureExecutor() {
        // shutdownNow in disconnect and closeConnection leaves a stopped pool behind, so each
        // connect path calls this before submitting work; the three threads are shared by
        // connection setup, the read loop and BLE writes.
        if (this.executor == null || this.executor.isShutdown() || this.executor.isTerminated()) {
            this.executor = Executors.newScheduledThreadPool(3);
        }
    }

    /**
     * @note 注册BLE连接的回调
     */
    private void initGattCallback() {
        // Keeping the existing instance means writeHandler and writeData keep reaching the same
        // callback object, and its state fields persist between connections.
        this.gattCallback = this.gattCallback != null ? gattCallback :
                new GattCallbackBase() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // Returns the device set by setCurrentDevice just before connectGatt; it
                        // goes back to null once the link is up, on disconnect, or when a retry is
                        // scheduled.
                        Device device = currentDevice();
                        // A connected device is no longer the callback's current one, so a link
                        // that goes down after connecting is closed through message 7, which
                        // reports 4.
                        if (device == null && newState == BluetoothProfile.STATE_DISCONNECTED
                                && connectedDevice != null && connectedDevice.bluetoothGatt == gatt) {
                            mainHandler.sendEmptyMessage(7);
                        }
                        if (status == BluetoothGatt.GATT_SUCCESS) {//状态正常
                            // Link setup runs in three steps: this MTU request, then service
                            // discovery from onMtuChanged, then characteristic selection in
                            // onServicesDiscovered, which promotes the device to connected.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                //请求更大MTU可显著提升一次可写入的数据量
                                gatt.requestMtu(256);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                /**
                                 * 以下属于蓝牙连接断开
                                 * 1、初始化回调相关状态值，以便后面使用
                                 * 2、若设备仍处于连接流程中，则通知连接失败
                                 */
                                gatt.close();
                                // Clearing the counters and flags here means the next connection
                                // starts unthrottled, not suspended, not blocked and in the slow
                                // throttle profile.
                                sentBytes = 0L;
                                windowBytes = 0L;
                                statusBlocked = false;
                                suspended = false;
                                fastMode = false;
                                writeInProgress = false;
                                // Only a device still in its attempt (autoReconnect true) reports
                                // 519 here, meaning the link dropped before setup finished.
                                boolean autoReconnect = false;
                                CTPL.Port port = null;
                                if (device != null) {
                                    device.packetQueue.clear();
                                    device.bleChunkSize = 20;
                                    autoReconnect = device.autoReconnect;
                                    port = device.port;
                                    setCurrentDevice(null);
                                }
                                if (autoReconnect) {
                                    postConnectStatus(port, 519, callback);
                                }
                            }
                        } else {//连接异常
                            // A failed status with no retries left reports 517. Otherwise one
                            // retry is used up, the device moves to retryDevice and status 2 is
                            // posted; the main handler then clears its autoReconnect and calls
                            // connect with it.
                            if (device == null || device.retryCount <= 0) {//无待连接重新设备
                                gatt.disconnect();
                                postConnectStatus(CTPL.Port.BLE, 517, callback);
                            } else {//存在待重连设备
                                gatt.disconnect();
                                retryDevice = device;
                                // Until that happens, autoReconnect true on retryDevice makes
                                // connect refuse other requests with 513.
                                retryDevice.autoReconnect = true;
                                retryDevice.retryCount--;
                                setCurrentDevice(null);
                                postConnectStatus(CTPL.Port.BLE, 2, callback);
                            }
                        }
                    }

                    @Override
                    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                        super.onMtuChanged(gatt, mtu, status);
                        Device device = currentDevice();
                        // The attempt was abandoned before MTU negotiation ended, so the link is
                        // dropped and 519 reported.
                        if (device == null) {
                            gatt.disconnect();
                            postConnectStatus(CTPL.Port.BLE, 519, callback);
                        } else {
                            // The ATT header takes 3 bytes of the MTU; a failed negotiation keeps
                            // the 20-byte payload of the default 23-byte MTU.
                            device.bleChunkSize = status == BluetoothGatt.GATT_SUCCESS ? (mtu - 3) : 20;
                            gatt.discoverServices();
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        Device device = currentDevice();
                        if (device == null) {
                            postConnectStatus(CTPL.Port.BLE, 519, callback);
                            return;
                        }
                        // The scan keeps the first qualifying characteristic for each role in
                        // discovery order, since each assignment happens only while that field is
                        // still null. With bleServiceUuid null every service is scanned; otherwise
                        // only a service whose UUID string matches.
                        List<BluetoothGattService> serviceList = gatt.getServices();
                        int serviceSize = serviceList == null ? 0 : serviceList.size();
                        for (int i = 0; i < serviceSize; i++) {
                            BluetoothGattService service = serviceList.get(i);
                            //当前服务
                            if (device.bleServiceUuid == null
                                    || device.bleServiceUuid.equals(service.getUuid().toString())) {
                                List<BluetoothGattCharacteristic> characterList = service.getCharacteristics();
                                int charsSize = characterList == null ? 0 : characterList.size();
                                if (charsSize >= 1) {
                                    for (int j = 0; j < charsSize; j++) {
                                        BluetoothGattCharacteristic character = characterList.get(j);
                                        if (character != null) {
                                            int props = character.getProperties();
                                            // Notify role: the configured bleReadUuid or any
                                            // characteristic with NOTIFY, READ or INDICATE; an
                                            // earlier characteristic with one of those properties
                                            // is taken before a later one with the configured
                                            // UUID.
                                            boolean notifyEmpty = device.bleNotifyCharacteristic == null;
                                            if ((notifyEmpty && (device.bleReadUuid != null &&
                                                    device.bleReadUuid.equals(character.getUuid().toString())))
                                                    || (notifyEmpty && ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0))
                                                    || (notifyEmpty && ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0))
                                                    || (notifyEmpty && ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0))) {
                                                device.bleNotifyCharacteristic = character;
                                            }
                                            // Write role: the configured bleWriteUuid or any
                                            // characteristic with WRITE or WRITE_NO_RESPONSE,
                                            // chosen in the same first-found order.
                                            boolean writeEmpty = device.bleWriteCharacteristic == null;
                                            if ((writeEmpty && (device.bleWriteUuid != null && device.bleWriteUuid
                                                    .equals(character.getUuid().toString())))
                                                    || (writeEmpty && ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0))
                                                    || (writeEmpty && ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0))) {
                                                device.bleWriteCharacteristic = character;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Both roles are required; if either is missing, 519 is reported and the
                        // link is dropped.
                        if (device.bleNotifyCharacteristic == null || device.bleWriteCharacteristic == null) {
                            postConnectStatus(CTPL.Port.BLE, 519, callback);
                            gatt.disconnect();
                        } else {
                            //开启通知并写入描述符
                            if (gatt.setCharacteristicNotification(device.bleNotifyCharacteristic, true)) {
                                // Every descriptor of the notify characteristic gets
                                // ENABLE_NOTIFICATION_VALUE, so the printer's notifications reach
                                // onCharacteristicChanged. No descriptor is written when
                                // setCharacteristicNotification returns false.
                                List<BluetoothGattDescriptor> descriptors = device.bleNotifyCharacteristic.getDescriptors();
                                if (descriptors != null && descriptors.size() > 0) {
                                    for (BluetoothGattDescriptor descriptor : descriptors) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                            // Storing the GATT handle and address on the device lets writeData,
                            // disconnect, closeConnection and getConnectedName reach the link.
                            device.bluetoothGatt = gatt;
                            device.bluetoothMacAddr = gatt.getDevice().getAddress();

                            device.backpressure = false;//能不能发有个状态标记
                            // autoReconnect true marks the pending attempt: it is promoted to
                            // connectedDevice, removed from the callback's current slot, and
                            // message 256 starts the read loop and reports 256 to the callback.
                            if (device.autoReconnect) {//连接成功
                                connectedDevice = connectingDevice;
                                connectedDevice.autoReconnect = false;
                                connectedDevice.lastActiveTime = System.currentTimeMillis();
                                connectingDevice = null;
                                setCurrentDevice(null);
                                postDataMessage(CTPL.Port.BLE, 256, null, callback);
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicRead(gatt, characteristic, status);
                        // Read results are appended to the shared receiveBuffer under the
                        // Connector.class lock, then parsed; complete packets go to the main
                        // handler as message 4096 without the flow-control and status checks done
                        // for notifications.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            byte[] source = characteristic.getValue();
                            if (source != null && source.length != 0) {
                                synchronized (Connector.class) {
                                    receiveBuffer.put(source);
                                }
                                ArrayList<DeviceResponse> packets = Protocol.parseBuffer(receiveBuffer);
                                if (packets != null && packets.size() > 0) {
                                    postDataMessage(CTPL.Port.BLE, 4096, packets, callback);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);
                        // The chunk is no longer in flight: backpressure stays set only while
                        // chunks remain.
                        Device device = Connector.this.connectedDevice;
                        if (device != null) device.backpressure = !device.packetQueue.isEmpty();
                        // Only a successful write posts to writeHandler and so continues the
                        // chain.
                        if (status == BluetoothGatt.GATT_SUCCESS && writeHandler != null) {
                            writeHandler.sendEmptyMessage(4352);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);
                        byte[] source = characteristic.getValue();
                        if (source != null && source.length != 0) {
                            synchronized (Connector.class) {
                                receiveBuffer.put(source);
                            }
                            ArrayList<DeviceResponse> packets = Protocol.parseBuffer(receiveBuffer);
                            if (packets != null && packets.size() > 0) {
                                // Only the first packet of a batch is checked here. A flow-control
                                // packet (scope 6, operation -119) is removed before posting: flag
                                // 0 pauses writes, flag 1 zeroes the throttle counters and
                                // resumes, and other flag values change nothing.
                                DeviceResponse p = packets.get(0);
                                if (p.funcScope == 6 && p.funcOperate == -119 && p.contentSize > 0) {
                                    byte flag = p.content[0];
                                    if (flag == 0x00) {//停止发数据
                                        setSuspended(true);
                                    } else if (flag == 0x01) {//可以发数据
                                        reset();
                                        setSuspended(false);
                                    }
                                    packets.remove(0);
                                } else if (p.funcScope == 1 && p.funcOperate == -127 && p.contentSize > 0) {
                                    // A status packet (scope 1, operation -127) stays in the batch
                                    // for the callback, but it also blocks writes while paper is
                                    // missing, the cover is open, or the printer is paused or
                                    // overheated; once the condition clears, any queued chunks
                                    // resume.
                                    LinkedHashMap<String, String> devStatus = Protocol.parseStatus(p);
                                    boolean paperReady = "false".equals(devStatus.get("PaperReady"));//纸张缺少
                                    boolean cover = "Open".equals(devStatus.get("DeviceCover"));//盖子打开
                                    boolean pause = "true".equals(devStatus.get("DevicePause"));// 暂停
                                    boolean heat = "true".equals(devStatus.get("DeviceOverHeat"));// 过热
                                    setStatusBlocked(paperReady || cover || pause || heat);
                                }
                            }
                            if (packets != null && packets.size() > 0)
                                postDataMessage(CTPL.Port.BLE, 4096, packets, callback);
                        }
                    }

                    @Override
                    protected void reset() {
                        // Zeroes the byte counters so throttling starts over; called when the
                        // printer signals it can take data again.
                        sentBytes = 0L;
                        windowBytes = 0L;
                    }

                    @Override
                    protected void setSuspended(boolean suspended) {
                        // Returns early when nothing changes, so repeated flow-control packets do
                        // not start extra writers; resuming with chunks queued restarts the chain
                        // through writeNext.
                        if (suspended == this.suspended) {
                            return;
                        }
                        this.suspended = suspended;
                        Device device = Connector.this.connectedDevice;
                        if (!this.suspended && device != null && device.bluetoothGatt != null
                                && !device.packetQueue.isEmpty()) {
                            writeNext(device.bluetoothGatt);
                        }
                    }

                    @Override
                    protected void setStatusBlocked(boolean statusBlocked) {
                        // Same pattern as setSuspended, driven by the printer status flags parsed
                        // from notifications.
                        if (statusBlocked == this.statusBlocked) {
                            return;
                        }
                        this.statusBlocked = statusBlocked;
                        Device device = Connector.this.connectedDevice;
                        if (!this.statusBlocked && device != null && device.bluetoothGatt != null
                                && !device.packetQueue.isEmpty()) {
                            writeNext(device.bluetoothGatt);
                        }
                    }

                    @Override
                    protected void writeNext(BluetoothGatt gatt) {
                        Device device = Connector.this.connectedDevice;
                        // The pause flags are checked here and again on the pool thread, since a
                        // notification may flip them between submit and run; a blocked call just
                        // returns and leaves the queue intact.
                        if (device != null && device.bleWriteCharacteristic != null && !suspended && !statusBlocked) {
                            executor.execute(() -> {
                                if (!suspended && !statusBlocked) {
                                    byte[] chunk = null;
                                    // Null entries in the queue are skipped until a non-null chunk
                                    // is found or the queue is empty.
                                    while (!device.packetQueue.isEmpty()) {
                                        chunk = device.packetQueue.remove(0);
                                        if (chunk != null) {
                                            break;
                                        }
                                    }
                                    if (chunk != null) {
                                        windowBytes += chunk.length;
                                        //超过阈值后按节流参数（字节数、等待毫秒数）限速写入
                                        if (windowBytes > throttleThresholdKb * 1024L) {
                                            // windowBytes counts bytes since the last reset. Past
                                            // throttleThresholdKb KiB, each chunk also adds to
                                            // sentBytes, and whenever sentBytes exceeds
                                            // throttle[0] the thread sleeps throttle[1] ms and
                                            // throttle[0] is subtracted. For example, with
                                            // throttle[0] at 500 and 253-byte chunks, sentBytes
                                            // goes 253, then 506, then sleeps and carries 6.
                                            sentBytes += chunk.length;
                                            // fastMode, set when a reply carries success true,
                                            // selects which throttle pair PrinterConfig returns.
                                            long[] throttle = PrinterConfig.getWriteThrottle(fastMode ? "0XFF" : "F18");
                                            if (sentBytes > throttle[0]) {
                                                sentBytes -= throttle[0];
                                                try {
                                                    // The sleep blocks this pool thread, one of the
                                                    // three shared with connection setup and the read
                                                    // loop.
                                                    Thread.sleep(throttle[1]);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        device.bleWriteCharacteristic.setValue(chunk);
                                        // backpressure is set while the chunk is in flight, until
                                        // onCharacteristicWrite. A chunk the stack refuses goes
                                        // back to the head of the queue and is tried again after
                                        // 100 ms.
                                        device.backpressure = true;
                                        if (!gatt.writeCharacteristic(device.bleWriteCharacteristic)) {
                                            device.packetQueue.add(0, chunk);
                                            writeHandler.sendEmptyMessageDelayed(4352, 100L);
                                        }
                                    }
                                    boolean empty = device.packetQueue.isEmpty();
                                    // backpressure stays true while a chunk is in flight or chunks
                                    // remain. writeData then leaves sending to the write-completion
                                    // chain instead of starting a second writer.
                                    if (chunk == null) device.backpressure = !empty;
                                    // Counters reset only once the queue is empty and no
                                    // multi-part write is flagged in progress, so such a job keeps
                                    // one throttle window across its writeData calls.
                                    if (empty && !Connector.writeInProgress) {
                                        windowBytes = 0L;
                                        sentBytes = 0L;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    protected void setFastMode(boolean fastMode) {
                        // The main handler calls this with true when a reply is flagged success; a
                        // BLE disconnect clears the field.
                        this.fastMode = fastMode;
                    }
                };
    }

    /**
     * @note OTA升级-第一步：保存固件数据并发起OTA请求，打印机返回包大小后开始分包发送
     */
    public void setOtaData(byte[] otaData) {
        // OTA step one: the firmware is kept in otaData and a request (INFO_CODES[0], content
        // 0x01) is sent. The printer's chunk-size reply (scope 2, operation -126) makes the main
        // handler start at index 0; each next-chunk reply (-125 with 0x00) sends the following
        // chunk, then a CRC8 packet; the verify reply (-124) is reported under key "OTA".
        // writeData's -1 result when nothing is connected is ignored here.
        Connector.otaData = otaData;
        Connector.getInstance().writeData(Protocol.buildPacket(PrinterConfig.INFO_CODES[0], new byte[]{0x01}, false));
    }

    //OTA字库传输-第一步
    public void setFontData(byte[] fontData) {
        // Font step one, parallel to setOtaData: request INFO_CODES[3] with 0x00, size reply -111,
        // next-chunk reply -110, verify reply -109 reported under "OTA-Font".
        Connector.fontData = fontData;
        Connector.getInstance().writeData(Protocol.buildPacket(PrinterConfig.INFO_CODES[3], new byte[]{0x00}, false));
    }

    /**
     * @note OTA升级流程-其二：按当前索引和包大小发送下一个数据包
     */
    protected void sendNextOtaChunk() {
        // An empty or cleared payload resets the progress to -1 and sends nothing, which ends the
        // transfer.
        if (otaData == null || otaData.length == 0) {
            otaData = null;
            otaPackageSize = -1;
            otaPackageIndex = -1;
            return;
        }
        // The part for otaPackageIndex and otaPackageSize comes from ByteUtils.splitChunk; a null
        // result sends nothing.
        byte[] part = ByteUtils.splitChunk(otaData, otaPackageIndex, otaPackageSize);
        if (part != null) {
            Connector.getInstance().writeData(Protocol.buildPacket(PrinterConfig.INFO_CODES[1], part, false));
        }
    }

    /**
     * @note OTA升级流程-其三：发送OTA包结尾的校验码，并重置相关状态值（size、index等）
     * 参考<code>sendNextOtaChunk</code>
     */
    protected void finishOtaPackage() {
        if (otaData == null || otaData.length == 0) {
            otaData = null;
            otaPackageSize = -1;
            otaPackageIndex = -1;
            return;
        }
        // The checksum covers the whole firmware and is taken before the payload is cleared.
        // Resetting the size to -1 first means a late next-chunk reply fails the otaPackageSize >
        // 0 test in the main handler and is ignored.
        byte verify = ByteUtils.crc8(otaData);
        otaData = null;
        otaPackageSize = -1;
        otaPackageIndex = -1;
        Connector.getInstance().writeData(Protocol.buildPacket(PrinterConfig.INFO_CODES[2], new byte[]{verify}, false));
    }

    //OTA字库传输-发送字库-第二步
    protected void sendNextFontChunk() {
        if (fontData == null || fontData.length == 0) {
            fontData = null;
            fontPackageSize = -1;
            fontPackageIndex = -1;
            return;
        }
        byte[] part = ByteUtils.splitChunk(fontData, fontPackageIndex, fontPackageSize);
        if (part != null) {
            Connector.getInstance().writeData(Protocol.buildPacket(PrinterConfig.INFO_CODES[4], part, false));
        }
    }

    //OTA字库传输-发送字库-第三步
    protected void finishFontData() {
        if (fontData == null || fontData.length == 0) {
            fontData = null;
            fontPackageSize = -1;
            fontPackageIndex = -1;
            return;
        }
        // Same order as finishOtaPackage: checksum, reset, then the verify packet built with
        // INFO_CODES[5].
        byte verify = ByteUtils.crc8(fontData);
        fontData = null;
        fontPackageSize = -1;
        fontPackageIndex = -1;
        Connector.getInstance().writeData(Protocol.buildPacket(PrinterConfig.INFO_CODES[5], new byte[]{verify}, false));
    }


    /**
     * @return 返回当前设备连接的设备名称
     * @note 返回当前设备连接的设备名称
     */
    public String getConnectedName() {
        // The name comes from the GATT handle, so it is null for SPP and USB connections.
        return connectedDevice == null || connectedDevice.bluetoothGatt == null ?
                null : connectedDevice.bluetoothGatt.getDevice().getName();
    }

    /**
     * @return 返回当前连接的设备地址
     * @note 返回当前连接的设备地址
     */
    public String getConnectedAddress() {
        // For BLE the address is filled from the GATT device once services are discovered.
        return connectedDevice == null ? null : connectedDevice.bluetoothMacAddr;
    }

    /**
     * @param application 传入参数：调用者的Application
     * @param callback    传入参数：连接状态回调接口（对应列表中所有状态码）
     * @return 返回ctpl的初始化状态, true->成功, false->失败
     * @note ctpl的初始化操作, 在操作ctpl之前需要调用, 返回true成功, 返回false失败
     */
    public boolean init(Application application, RespCallback callback) {
        // Setup runs only in the app's main process, whose name equals the package name; in any
        // other process nothing is set and false is returned.
        String process = PortPermissions.getProcessName(Process.myPid());
        if (!process.equals(application.getPackageName())) {
            return false;
        }
        this.context = application.getApplicationContext();
        this.callback = callback;
        // Registered once; later init calls keep the first receiver and its filter even if
        // autoSPPBond now answers differently.
        if (this.usbReceiver == null) {
            this.usbReceiver = new ConnectionStateReceiver(this.context.getPackageName() + PrinterConfig.USB_PERMISSION_ACTION_SUFFIX);
            boolean autoBond = this.callback != null && this.callback.autoSPPBond();
            this.context.registerReceiver(this.usbReceiver, this.usbReceiver.createIntentFilter(autoBond));
        }
        // Handlers are built on the first init only; later calls just replace context and
        // callback.
        if (this.mainHandler == null) {
            if (this.bleThread != null) this.bleThread.quitLooper();
            this.bleThread = new LooperThread("BLE_QUEUE");
            this.writeHandler = new Handler(bleThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Every message, whatever its what value, means the last BLE write finished
                    // or a refused chunk is due again. The ready callback runs only when no chunks
                    // are pending, then the next chunk is pulled.
                    if (connectedDevice != null) {
                        if (!connectedDevice.backpressure) {
                            if (readyCallback != null) readyCallback.run();
                        }
                        gattCallback.writeNext(connectedDevice.bluetoothGatt);
                    }
                }
            };
            this.mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message codes: 0 reconnects the parked bondingDevice, 3 carries a connection
                    // status (arg1 port ordinal, arg2 code), 5 closes silently, 6 and 7 close and
                    // report 4, 256 to 258 mean connected over BLE, SPP or USB, and 4096 carries a
                    // batch of parsed packets.
                    switch (msg.what) {
                        case 0:
                            // autoReconnect is cleared first because connect refuses with 513
                            // while bondingDevice still has it set.
                            if (bondingDevice != null) {
                                bondingDevice.autoReconnect = false;
                                connect(bondingDevice);
                            }
                            break;
                        case 6:
                        case 7:
                            // The port is read before closeConnection clears connectedDevice.
                            if (connectedDevice == null) return;
                            CTPL.Port port = connectedDevice.port;
                            closeConnection();
                            if (callback == null) return;
                            if (port == null) port = CTPL.Port.UNKNOW;
                            callback.onConnectRespsonse(port.ordinal(), 4);
                            break;
                        case 3:
                            int index = msg.arg1;
                            int error = msg.arg2;
                            // Code 1 (bond failed or timed out) is reported as 518 on the bonding
                            // device's port when known, and all pending slots are cleared.
                            if (error == 1) {
                                if (bondingDevice != null && (bondingDevice.port != null))
                                    index = bondingDevice.port.ordinal();
                                bondingDevice = null;
                                retryDevice = null;
                                connectingDevice = null;
                                if (callback != null)
                                    callback.onConnectRespsonse(index, 518);
                            } else if (error == 2) {
                                // Code 2 is the BLE retry path: clearing autoReconnect lets
                                // retryDevice pass connect's 513 guard.
                                if (retryDevice != null) retryDevice.autoReconnect = false;
                                Connector.this.connect(retryDevice);
                            } else {
                                // Any other code is passed to the callback as is and the pending
                                // slots are cleared; postConnectStatus posts nothing without a
                                // callback, so this branch normally has one.
                                if (callback != null) {
                                    connectingDevice = null;
                                    retryDevice = null;
                                    bondingDevice = null;
                                    callback.onConnectRespsonse(index, error);
                                }
                            }
                            break;
                        case 256:
                        case 257:
                        case 258:
                            // For BLE the loop body matches no port branch and does nothing;
                            // replies come from GATT callbacks.
                            startReadLoop();
                            if (callback == null) return;
                            callback.onConnectRespsonse(connectedDevice.port.ordinal(), msg.what);
                            break;
                        case 5:
                            if (connectedDevice == null) return;
                            Connector.this.closeConnection();
                            break;
                        case 4096:
                            if (msg.obj == null) return;
                            // pendingData collects key/value results from the whole batch and goes
                            // to onDataResponse once; for a key seen twice, the later value wins.
                            LinkedHashMap<String, String> pendingData = new LinkedHashMap<>();
                            ArrayList<DeviceResponse> packets = (ArrayList<DeviceResponse>) msg.obj;
                            //<<<---OTA流程处理--->>>
                            int otaPkgSize = -1;
                            boolean otaReady = false;
                            byte otaFlag = -1;

                            //<<<---FONT传输流程--->>>
                            int fontPkgSize = -1;
                            boolean fontReady = false;
                            byte fontFlag = -1;
                            for (int i = 0; i < packets.size(); i++) {
                                DeviceResponse packet = packets.get(i);
                                // Scope 2 packets carry OTA and font control; one whose content
                                // length disagrees with contentSize is dropped. A recognised
                                // control packet only sets the local below and skips status
                                // parsing; a next-chunk reply with a non-zero byte, or an
                                // unmatched operation, falls through and is parsed as status.
                                if (packet == null) continue;
                                if (packet.funcScope == 2) {
                                    if (packet.content == null || packet.content.length != packet.contentSize) {
                                        continue;
                                    }
                                    if (packet.funcOperate == -126 && packet.contentSize == 2) {//OTA包大小
                                        // The chunk size is big-endian: content 0x01 0x00 gives
                                        // 256.
                                        otaPkgSize = ((packet.content[0] & 0xff) << 8) + (packet.content[1] & 0xff);
                                        continue;//跳过下列判断
                                    } else if (packet.funcOperate == -125 && packet.contentSize == 1) {//OTA请求下一包
                                        if (packet.content[0] == 0x00) {
                                            otaReady = true;
                                            continue;
                                        }
                                    } else if (packet.funcOperate == -124 && packet.contentSize == 1) {//OTA校验结果
                                        otaFlag = packet.content[0];
                                        continue;
                                    } else if (packet.funcOperate == -111 && packet.contentSize == 2) {//字库包大小
                                        fontPkgSize = ((packet.content[0] & 0xff) << 8) + (packet.content[1] & 0xff);
                                        continue;
                                    } else if (packet.funcOperate == -110 && packet.contentSize == 1) {//字库请求下一包
                                        if (packet.content[0] == 0x00) {
                                            fontReady = true;
                                            continue;
                                        }
                                    } else if (packet.funcOperate == -109 && packet.contentSize == 1) {//字库校验结果
                                        fontFlag = packet.content[0];
                                        continue;
                                    }
                                } else if (packet.funcScope == 6 && packet.funcOperate == -119) {
                                    // Flow-control packets are dropped here; for BLE the GATT
                                    // callback acts on them.
                                    continue;
                                }
                                LinkedHashMap<String, String> result = Protocol.parseStatus(packet);
                                // A reply flagged success switches BLE writes to the fast throttle
                                // profile.
                                if (Boolean.TRUE.equals(packet.success) && gattCallback != null) {
                                    gattCallback.setFastMode(true);//数据包标记为快速传输时切换为快速模式
                                }
                                // A packet with a non-empty PrintSerial other than "0" adds
                                // nothing to pendingData, and neither does an empty result.
                                String printSerial = result.get("PrintSerial");
                                if (!TextUtils.isEmpty(printSerial) && !"0".equals(printSerial)) {
                                    Integer.parseInt(printSerial);
                                } else if (!result.isEmpty()) {
                                    pendingData.putAll(result);
                                }
                            }
                            //字库传输流程
                            if (fontPkgSize > 0) {
                                //前提：打印机返回支持字库下载，（才会有这步处理流程）
                                fontPackageIndex = 0;
                                // The size reply sends chunk 0 at once and reports the size under
                                // "OTAFontPackage". Only one of the three font branches runs per
                                // batch, in the order size, next-chunk, verify.
                                fontPackageSize = fontPkgSize;
                                Connector.getInstance().sendNextFontChunk();
                                pendingData.put("OTAFontPackage", fontPkgSize + "");
                            } else if (fontReady && fontPackageSize > 0) {
                                //正常字库传输流程：该回调返回了，进入下一个Chunk
                                int totalChunk = ((fontData.length % fontPackageSize) == 0) ?
                                        (fontData.length / fontPackageSize) : (fontData.length / fontPackageSize + 1);
                                // totalChunk is the length divided by the size, rounded up: 1000
                                // bytes at 256 gives 4 chunks. A next-chunk reply at index 0
                                // reports "0/4" and sends chunk 1; the reply at index 3 reports
                                // "3/4" and sends the checksum instead.
                                pendingData.put("OTAFontProgress", fontPackageIndex + "/" + totalChunk);
                                if (fontPackageIndex >= totalChunk - 1) {
                                    Connector.getInstance().finishFontData();
                                } else {
                                    fontPackageIndex++;
                                    Connector.getInstance().sendNextFontChunk();
                                }
                            } else if (fontFlag != -1) {
                                //正常字库传输流程发送完成，校验包验证
                                onVerify(fontFlag, pendingData, "OTA-Font");
                            }
                            //OTA流程
                            if (otaPkgSize > 0) {
                                //前提：打印机返回支持OTA，（才会有这步处理流程）
                                otaPackageIndex = 0;
                                // The OTA branches mirror the font ones and run independently of
                                // them in the same batch, reporting "OTAPackage" and
                                // "OTAProgress".
                                otaPackageSize = otaPkgSize;
                                Connector.getInstance().sendNextOtaChunk();
                                pendingData.put("OTAPackage", otaPkgSize + "");
                            } else if (otaReady && otaPackageSize > 0) {
                                //正常OTA流程：该回调返回了，进入下一个Chunk
                                int totalChunk = ((otaData.length % otaPackageSize) == 0) ?
                                        (otaData.length / otaPackageSize) : (otaData.length / otaPackageSize + 1);
                                pendingData.put("OTAProgress", otaPackageIndex + "/" + totalChunk);
                                if (otaPackageIndex >= totalChunk - 1) {
                                    Connector.getInstance().finishOtaPackage();
                                } else {
                                    otaPackageIndex++;
                                    Connector.getInstance().sendNextOtaChunk();
                                }
                            } else if (otaFlag != -1) {
                                //正常OTA流程发送完成，校验包验证
                                onVerify(otaFlag, pendingData, "OTA");
                            }
                            // The callback gets nothing when the batch produced no keys.
                            if (!pendingData.isEmpty() && callback != null)
                                callback.onDataResponse(pendingData);
                            break;
                    }
                }

                /**
                 * @param check：传入参数-校验码（0：成功，非0失败）
                 * @param data：传入参数-数据封装（往CTPL回调里传）
                 * @param key：传入参数-结果对应的键
                 */
                private void onVerify(byte check, LinkedHashMap<String, String> data, String key) {
                    // Verify byte 0x00 means the printer accepted the checksum; any other value is
                    // reported as "false".
                    if (check == 0x00) {
                        data.put(key, "true");
                    } else {
                        data.put(key, "false");
                    }
                }
            };
        }
        return true;
    }

    /**
     * @param message  传入参数 ：主消息通知
     * @param port     传入参数 ：PORT类型，eg：BLE、USB...
     * @param arg      传入参数 ：数据
     * @param callback 传入参数 ：连接状态回调接口，为空时不发送
     * @note 数据过来后，向主线程发送消息，并且每一条消息都对应一个唯一消息标识，详见列表
     */
    private void postDataMessage(CTPL.Port port, int message, Object arg, RespCallback callback) {
        // Without a callback the message is dropped, so the connected messages 256 to 258 never
        // reach the main handler and the read loop is not started. arg1 carries the port ordinal;
        // message 4096 uses only obj.
        if (mainHandler != null && callback != null) {
            Message msg = mainHandler.obtainMessage(message);
            msg.arg1 = port.ordinal();
            msg.obj = arg;
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * @param port     传入参数 ：PORT类型，eg：BLE、USB...
     * @param error    传入参数 ：连接状态id码，详见列表
     * @param callback 传入参数 ：连接状态回调接口（对应列表中所有状态码）
     * @note 向主线程发送连接状态消息，由主线程分发给回调
     */
    private void postConnectStatus(CTPL.Port port, int error, RespCallback callback) {
        // Posted as message 3 and handled later on the main thread, unlike notifyConnectResponse,
        // which calls back at once on the caller's thread.
        if (mainHandler == null || callback == null) return;
        Message msg = mainHandler.obtainMessage(3);
        msg.arg1 = port.ordinal();
        msg.arg2 = error;
        mainHandler.sendMessage(msg);
    }

    /**
     * @param port     传入参数 ：PORT类型，eg：BLE、USB...
     * @param errorID  传入参数 ：状态码(见列表)
     * @param callback 传入参数 ：连接状态回调接口
     * @note 在当前线程直接回调连接状态
     */
    private void notifyConnectResponse(CTPL.Port port, int errorID, RespCallback callback) {
        // Used for the guard failures at the top of connect, so those reach the callback before
        // connect returns.
        if (callback == null) return;
        callback.onConnectRespsonse(port.ordinal(), errorID);
    }

    /**
     * @note 定时读取已连接设备（SPP/USB）返回的数据
     */
    private void startReadLoop() {
        // Starts at once and reruns 200 ms after each run ends, until disconnect or
        // closeConnection shuts the pool down. The connected device is read fresh on each tick, so
        // once it is cleared the ticks return early.
        executor.scheduleWithFixedDelay(() -> {
            if (connectedDevice == null) return;
            //------------------SPP--------------------
            if (connectedDevice.port == CTPL.Port.SPP) {
                InputStream inputStream = null;
                try {
                    inputStream = connectedDevice.bluetoothSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] buffer;
                try {
                    // available() keeps the read from blocking the pool thread; at most 1024 bytes
                    // are read per tick and parsed as one frame set.
                    if (inputStream == null || inputStream.available() <= 0) return;
                    buffer = new byte[1024];
                    byte[] receiveData = Arrays.copyOfRange(buffer, 0, inputStream.read(buffer));
                    ArrayList<DeviceResponse> result = Protocol.parseFrames(receiveData);
                    if (result != null && result.size() > 0)
                        postDataMessage(CTPL.Port.SPP, 4096, result, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //------------------USB--------------------
            } else if (connectedDevice.port == CTPL.Port.USB) {
                if (connectedDevice.usbConnection == null || connectedDevice.usbInEndpoint == null)
                    return;
                byte[] buffer = new byte[1024];
                // A 500 ms timeout bounds each tick; a length of zero or less (timeout or error)
                // skips the tick.
                int len = connectedDevice.usbConnection.bulkTransfer(connectedDevice.usbInEndpoint,
                        buffer, buffer.length, 500);
                if (len <= 0) return;
                byte[] receiveData = Arrays.copyOfRange(buffer, 0, len);
                ArrayList<DeviceResponse> result = Protocol.parseFrames(receiveData);
                if (result != null && result.size() > 0)
                    postDataMessage(CTPL.Port.USB, 4096, result, callback);

                //------------------WIFI--------------------
            } else if (connectedDevice.port == CTPL.Port.WIFI) {

            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * @note 连接结果上报（当前为空实现）
     */
    private void reportResult(CTPL.Port client, int status, RespCallback call) {
    }

    /**
     * @param device 传入参数：打印机连接相关的数据
     * @note 连接设备
     */
    public void connect(Device device) {
        // Guard failures report synchronously: 1 for missing init or device, 512 for WIFI and COM,
        // 513 while another attempt or bond is pending, 514 when already connected.
        if (context == null || mainHandler == null
                || device == null || device.port == null) {
            notifyConnectResponse(CTPL.Port.UNKNOW, 1, callback);
            return;
        }
        if (device.port == CTPL.Port.WIFI
                || device.port == CTPL.Port.COM) {
            notifyConnectResponse(CTPL.Port.UNKNOW, 512, callback);
            return;
        }
        if (connectingDevice != null && connectingDevice.autoReconnect) {//防止多次频繁调用连接
            notifyConnectResponse(connectingDevice.port, 513, callback);
            return;
        }
        if (retryDevice != null && retryDevice.autoReconnect) {//防止多次频繁调用连接
            notifyConnectResponse(retryDevice.port, 513, callback);
            return;
        }
        if (bondingDevice != null && bondingDevice.autoReconnect) {//防止多次频繁调用连接
            notifyConnectResponse(bondingDevice.port, 513, callback);
            return;
        }
        if (isConnected()) {//已连接
            notifyConnectResponse(connectedDevice.port, 514, callback);
            return;
        }
        // Connection state is kept on the value returned by copy(true), which becomes
        // connectingDevice and later connectedDevice.
        device = device.copy(true);
        PortPermissions portPermissions = new PortPermissions();
        CTPL.Port port = device.port;
        connectingDevice = device;
        retryDevice = null;
        bondingDevice = null;
        if (port == CTPL.Port.USB) {//----------------------------USB连接----------------------------
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager == null ? new HashMap<>()
                    : usbManager.getDeviceList();
            // Status 520 covers a missing USB manager, no attached device, no matching device, and
            // any open, claim or endpoint failure.
            if (usbManager == null || usbDevices.values().isEmpty()) {
                notifyConnectResponse(device.port, 520, callback);
                return;
            }
            Iterator<UsbDevice> iterator = usbDevices.values().iterator();
            UsbDevice usbDevice = null;
            PendingIntent pendingIntent = null;
            int permissionFlags = 0;
            // From API 31 a PendingIntent must state its mutability, hence FLAG_MUTABLE there; API
            // 30 uses one-shot, and older levels no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionFlags = PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_MUTABLE;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                permissionFlags = PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_UPDATE_CURRENT;
            }
            connectingDevice = device;
            while (iterator.hasNext()) {
                usbDevice = iterator.next();
                // A device is skipped only when both requested ids are set and either differs from
                // its own; if either id is -1, the first attached device is taken.
                if (device.usbVendorId != -1 && device.usbProductId != -1 && (device.usbVendorId != usbDevice.getVendorId()
                        || device.usbProductId != usbDevice.getProductId())) {
                    usbDevice = null;
                    continue;
                }
                // Without permission the device is parked in bondingDevice and the system asks the
                // user; the result is broadcast with the package-specific action usbReceiver was
                // registered for, and connect returns without a status.
                if (!usbManager.hasPermission(usbDevice)) {
                    bondingDevice = connectingDevice;
                    bondingDevice.autoReconnect = true;
                    pendingIntent = PendingIntent.getBroadcast(context, 0,
                            new Intent(context.getPackageName() + PrinterConfig.USB_PERMISSION_ACTION_SUFFIX), permissionFlags);
                    usbManager.requestPermission(usbDevice, pendingIntent);
                    return;
                }
                break;
            }
            // No attached device matched the vendor and product asked for.
            if (usbDevice == null) {
                notifyConnectResponse(device.port, 520, callback);
                return;
            }
            ensureExecutor();
            final UsbDevice usbDeviceFin = usbDevice;
            connectingDevice.autoReconnect = true;
            // Opening, claiming interface 0 (forcing any kernel driver off) and finding bulk
            // endpoints happen on a pool thread; each failure closes what was opened, clears
            // connectingDevice and posts 520.
            executor.execute(() -> {
                UsbInterface usbInterface = usbDeviceFin.getInterface(0);
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDeviceFin);
                CTPL.Port p = connectingDevice.port;
                if (usbDeviceConnection == null) {
                    connectingDevice = null;
                    postConnectStatus(p, 520, callback);
                    return;
                }
                if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
                    usbDeviceConnection.close();
                    connectingDevice = null;
                    postConnectStatus(p, 520, callback);
                    return;
                }
                if (!portPermissions.findBulkEndpoints(usbInterface, connectingDevice)) {
                    usbDeviceConnection.close();
                    connectingDevice = null;
                    postConnectStatus(p, 520, callback);
                    return;
                }
                // On success the actual vendor and product ids are stored and 258 is posted, which
                // starts the read loop.
                connectedDevice = connectingDevice;
                connectedDevice.usbVendorId = usbDeviceFin.getVendorId();
                connectedDevice.usbProductId = usbDeviceFin.getProductId();
                connectedDevice.autoReconnect = false;
                connectedDevice.lastActiveTime = System.currentTimeMillis();
                connectedDevice.usbConnection = usbDeviceConnection;
                connectingDevice = null;
                postDataMessage(CTPL.Port.USB, 258, null, callback);
            });
        } else if (port == CTPL.Port.SPP) {//----------------------SPP连接-------------------------
            // These checks post through message 3, whose handler also clears the connectingDevice
            // set above.
            if (!portPermissions.hasBluetoothPermissions(context)) {
                postConnectStatus(device.port, 516, callback);
                return;
            }
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                postConnectStatus(device.port, 517, callback);
                return;
            }
            if (!portPermissions.isValidBluetoothMac(device)) {
                postConnectStatus(device.port, 515, callback);
                return;
            }
            // Set before bonding or connecting so a second connect call is refused with 513.
            connectingDevice.autoReconnect = true;
            BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(device.getBluetoothMacAddr());
            // An unbonded printer is paired first and this call returns; once the bond completes,
            // message 0 calls connect again with bondingDevice, and the now-bonded device goes
            // straight to the socket branch below.
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                this.bondingDevice = device;
                this.bondingDevice.autoReconnect = true;
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                // Timeout actions; removeCallbacksAndMessages drops both once a bond result
                // arrives.
                Runnable bondFailedRun = () -> {
                    if (bondingDevice != null)
                        postConnectStatus(CTPL.Port.SPP, 1, callback);
                };
                Runnable removeReceiver = () -> {
                    if (context != null && bondReceiver != null) {
                        try {
                            context.unregisterReceiver(bondReceiver);
                        } catch (Exception ignored) {
                        }
                        bondReceiver = null;
                    }
                };
                // With auto bonding, usbReceiver's pin list is reset to the default codes,
                // starting from the first one.
                if (this.usbReceiver != null && callback != null && callback.autoSPPBond()) {
                    this.usbReceiver.pairingPins = PrinterConfig.DEFAULT_PIN_CODES;
                    this.usbReceiver.pinIndex = 0;
                }
                context.registerReceiver(
                        this.bondReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                if (bluetoothDevice == null) {
                                    postConnectStatus(CTPL.Port.SPP, 518, callback);
                                    return;
                                }
                                // Broadcasts for other devices, and the intermediate bonding
                                // state, are ignored.
                                boolean samedevice = bondingDevice != null
                                        && bluetoothDevice.getAddress().equals(bondingDevice.bluetoothMacAddr);
                                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED && samedevice) {
                                    if (connectingDevice != null) {
                                        connectingDevice.autoReconnect = false;
                                        connectingDevice = null;
                                    }
                                    // Clearing every pending main-handler message cancels both
                                    // timeout runnables before the receiver is removed; message 0
                                    // then reconnects.
                                    mainHandler.removeCallbacksAndMessages(null);
                                    mainHandler.post(removeReceiver);
                                    postDataMessage(CTPL.Port.SPP, 0, null, callback);
                                } else if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE && samedevice) {
                                    mainHandler.removeCallbacksAndMessages(null);
                                    mainHandler.post(removeReceiver);
                                    postConnectStatus(CTPL.Port.SPP, 1, callback);
                                }
                            }
                        }, intentFilter);
                // If bonding has not finished within 30 s and bondingDevice is still set, status 1
                // is reported. The main handler turns that into 518 and clears all pending
                // devices. The bond receiver is removed then too.
                this.mainHandler.postDelayed(bondFailedRun, PrinterConfig.CONNECT_TIMEOUT_MS);
                this.mainHandler.postDelayed(removeReceiver, PrinterConfig.CONNECT_TIMEOUT_MS);
                // createBond's result is not checked; if pairing does not start, the outcome
                // surfaces through the timeout.
                remoteDevice.createBond();
                return;
            }
            ensureExecutor();
            this.connectingDevice.autoReconnect = true;
            executor.execute(() -> {
                BluetoothSocket socket = null;
                try {
                    // The blocking socket connect runs on the pool thread; success posts 257, and
                    // failure closes the socket and posts 517, which clears the pending slots on
                    // the main thread.
                    socket = remoteDevice.createRfcommSocketToServiceRecord(
                            UUID.fromString(PrinterConfig.SPP_UUID));
                    socket.connect();
                    connectedDevice = connectingDevice;
                    connectedDevice.autoReconnect = false;
                    connectedDevice.bluetoothSocket = socket;
                    connectedDevice.lastActiveTime = System.currentTimeMillis();
                    connectingDevice = null;
                    postDataMessage(CTPL.Port.SPP, 257, null, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    postConnectStatus(CTPL.Port.SPP, 517, callback);
                }
            });
        } else if (port == CTPL.Port.BLE) {//----------------------BLE连接-------------------------
            if (!portPermissions.hasBlePermissions(context)) {
                postConnectStatus(device.port, 516, callback);
                return;
            }
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                postConnectStatus(device.port, 517, callback);
                return;
            }
            if (!portPermissions.isValidBluetoothMac(device)) {
                postConnectStatus(device.port, 515, callback);
                return;
            }
            // The GATT callback must exist before connectGatt; the attempt then continues in
            // onConnectionStateChange.
            initGattCallback();
            ensureExecutor();
            final Device target = device;
            this.connectingDevice.autoReconnect = true;
            executor.execute(() -> {
                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(target.bluetoothMacAddr);
                // Setting the current device first lets the first GATT callback find the attempt;
                // autoConnect false asks for a direct connection over the LE transport.
                gattCallback.setCurrentDevice(connectingDevice);
                bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            });
        }
    }

    /**
     * @param data 传入参数：发送的数据，byte数组格式的数据
     * @return -1为设备没有连接或者发送失败, 0成功
     * @note BLE方式下按当前分包大小切分后排队发送
     */
    public int writeData(byte[] data) {
        // The device is read once so every branch works with the same object even if the field
        // changes mid-call; -1 comes back for no device, null or empty data, WIFI, COM or an
        // unknown port.
        Device device = this.connectedDevice;
        if (device == null || data == null || data.length == 0) {
            return -1;
        }
        if (device.port == CTPL.Port.WIFI) {
            return -1;
        }
        CTPL.Port port = device.port;
        if (port == CTPL.Port.COM) {
            return -1;
        }
        if (port == CTPL.Port.BLE) {
            // After MTU negotiation the BLE chunk size is MTU minus the 3-byte ATT header, so MTU
            // 256 gives 253; otherwise it is 20. For example, a 600-byte payload at 253 is queued
            // as 253, 253 and 94 bytes.
            int chunkSize = device.bleChunkSize;
            // For BLE, 0 means the chunks were queued, not that they reached the printer.
            int index = 0;
            LinkedList<byte[]> list = new LinkedList<>();
            while (true) {
                int offset = chunkSize * index;
                int end = Math.min(data.length, chunkSize + offset);
                if (offset > data.length - 1 || offset >= end) break;
                list.add(Arrays.copyOfRange(data, offset, end));
                index++;
            }
            if (!list.isEmpty()) {
                device.packetQueue.addAll(list);
            }
            // A new writer starts only when nothing is in flight or queued; otherwise the
            // write-completion chain picks up the added chunks.
            if (!device.backpressure && !device.packetQueue.isEmpty()) {
                this.gattCallback.writeNext(device.bluetoothGatt);
            }
        } else if (port == CTPL.Port.SPP) {
            // SPP writes block on the caller's thread until the stream accepts the data; an
            // IOException returns -1.
            OutputStream outputStream = null;
            try {
                outputStream = device.bluetoothSocket.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else if (port == CTPL.Port.USB) {
            try {
                // Payloads over 16 KiB go out in 16384-byte bulk transfers, then the rest: 40000
                // bytes gives two full transfers and a final 7232 bytes. Timeout 0 waits without
                // limit, and the returned counts are not checked, so only an exception gives -1.
                if (data.length > 0x4000) {
                    int j = data.length / 0x4000;
                    if (j >= 1) {
                        byte[] tmp = new byte[0x4000];
                        for (int i = 0; i <= j - 1; i++) {
                            System.arraycopy(data, i * 0x4000, tmp, 0, 0x4000);
                            device.usbConnection.bulkTransfer(
                                    device.usbOutEndpoint, tmp, 0x4000, 0);
                        }
                        int last = data.length - j * 0x4000;
                        byte[] all = new byte[last];
                        System.arraycopy(data, j * 0x4000, all, 0, data.length - j * 0x4000);
                        device.usbConnection.bulkTransfer(
                                device.usbOutEndpoint, all, last, 0);
                    }
                } else {
                    device.usbConnection.bulkTransfer(
                            device.usbOutEndpoint, data, data.length, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * @return 返回true为已经连接, 反之则是未连接
     * @brief 检查是否连接了设备
     */
    public boolean isConnected() {
        // A device still in the middle of its attempt (autoReconnect true) does not count as
        // connected.
        return this.connectedDevice != null && !this.connectedDevice.autoReconnect;
    }

    /**
     * 断开设备的连接
     */
    public void disconnect() {
        if (!isConnected()) return;
        if (connectedDevice.port == null) return;
        CTPL.Port port = this.connectedDevice.port;
        // For BLE only the link is dropped here; onConnectionStateChange then posts message 7,
        // which clears the slots and reports 4.
        if (port == CTPL.Port.BLE) {
            if (this.connectedDevice.bluetoothGatt != null) {
                try {
                    this.connectedDevice.bluetoothGatt.disconnect();
                } catch (Exception ignored) {
                }
            }
        } else if (port == CTPL.Port.SPP) {
            // For SPP only the socket is closed; the device slots stay as they are.
            if (connectedDevice.bluetoothSocket != null) {
                try {
                    connectedDevice.bluetoothSocket.close();
                } catch (IOException e) {
                    // A close failure is rethrown unchecked to the caller.
                    throw new RuntimeException(e);
                }
            }
        } else if (port == CTPL.Port.USB) {
            // USB clears its handles, the stored ids and all device slots here and reports 4
            // directly.
            if (connectedDevice.usbConnection != null) {
                connectedDevice.usbConnection.close();
                connectedDevice.usbConnection = null;
                connectedDevice.usbInEndpoint = null;
                connectedDevice.usbOutEndpoint = null;
                connectedDevice.usbVendorId = -1;
                connectedDevice.usbProductId = -1;
                connectingDevice = null;
                connectedDevice = null;
                bondingDevice = null;
                retryDevice = null;
                if (callback != null) {
                    callback.onConnectRespsonse(CTPL.Port.USB.ordinal(), 4);
                }
            }
        }
        // shutdownNow stops the read loop and pending BLE write tasks; the next connect builds a
        // fresh pool.
        if (executor != null) executor.shutdownNow();
    }

    /**
     * 关闭当前连接
     */
    protected void closeConnection() {
        // Called from the main handler for messages 5, 6 and 7. Each port releases its own
        // resource, then the pool is stopped and all four device slots are cleared.
        if (this.connectedDevice != null && this.connectedDevice.port != null) {
            CTPL.Port port = connectedDevice.port;
            switch (port) {
                case SPP:
                    if (this.connectedDevice.bluetoothSocket != null) {
                        try {
                            this.connectedDevice.bluetoothSocket.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                case USB:
                    if (this.connectedDevice.usbConnection != null) {
                        this.connectedDevice.usbConnection.close();
                        this.connectedDevice.usbConnection = null;
                        this.connectedDevice.usbInEndpoint = null;
                        this.connectedDevice.usbOutEndpoint = null;
                        this.connectedDevice.usbVendorId = -1;
                        this.connectedDevice.usbProductId = -1;
                        if (callback == null) break;
                        callback.onConnectRespsonse(CTPL.Port.USB.ordinal(), 4);
                    }
                    break;
                case BLE:
                    if (this.connectedDevice.bluetoothGatt != null) {
                        try {
                            this.connectedDevice.bluetoothGatt.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case COM:
                    break;
                case WIFI:
                    break;
            }
            if (this.executor != null) executor.shutdownNow();
            this.connectingDevice = null;
            this.connectedDevice = null;
            this.bondingDevice = null;
            this.retryDevice = null;
        }
    }

    /**
     * 设置BLE写入就绪时执行的回调
     */
    public void setReadyCallback(Runnable r) {
        // The runnable runs on the BLE_QUEUE thread, not the main thread.
        this.readyCallback = r;
    }

    /**
     * Holder class whose loading creates the single instance on first use.
     */
    private static class SingletonHolder {
        private static final Connector instance = new Connector();
    }
}
