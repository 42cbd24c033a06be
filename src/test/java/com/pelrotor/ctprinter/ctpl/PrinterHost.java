package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays Android's and the printer's part around the SDK: a process named after
 * the package for Connector.init, granted Bluetooth permissions, an enabled adapter, and a BLE
 * printer on Robolectric's GATT shadow that records every chunk written to it.
 */
public final class PrinterHost {
    public static final String SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static Process namedProcess;

    private PrinterHost() {
    }

    /** Clears what the SDK's singletons kept from an earlier test, then sets the host up. */
    public static void setUp() throws Exception {
        Connector connector = Connector.getInstance();
        if (connector.bleThread != null) connector.bleThread.quitLooper();
        if (connector.executor != null) connector.executor.shutdownNow();
        for (Field field : Connector.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isFinal(mod) || field.isSynthetic()) continue;
            field.setAccessible(true);
            Class<?> type = field.getType();
            Object target = Modifier.isStatic(mod) ? null : connector;
            field.set(target, type == boolean.class ? (Object) false : type == int.class ? (Object) (-1) : null);
        }
        GattCallbackBase.receiveBuffer.clear();
        CTPL.getInstance().clean();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        namedProcess = new ProcessBuilder("bash", "-c", "exec -a " + packageName + " cat").start();
        int pid = (int) namedProcess.pid();
        ShadowProcess.setPid(pid);
        await("the named process", () -> packageName.equals(PortPermissions.getProcessName(pid)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static void tearDown() {
        Connector connector = Connector.getInstance();
        if (connector.executor != null) connector.executor.shutdownNow();
        if (namedProcess != null) namedProcess.destroy();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Idles the main looper while background work settles, for a fixed short time. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static Device connectedDevice() throws Exception {
        Field field = Connector.class.getDeclaredField("connectedDevice");
        field.setAccessible(true);
        return (Device) field.get(Connector.getInstance());
    }

    /** Whether the connected printer's BLE queue holds no chunk still to be written. */
    public static boolean nothingQueued() throws Exception {
        return connectedDevice().packetQueue.isEmpty();
    }

    /** A reply frame as the printer sends it: 0xDD, sequence, code, length, data, CRC-8, 0xDD. */
    public static byte[] frame(int sequence, int scope, int operate, byte... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sequence);
        out.write(scope);
        out.write(operate);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
        out.write(crc8(out.toByteArray()));
        out.write(0xDD);
        byte[] tail = out.toByteArray();
        byte[] frame = new byte[tail.length + 1];
        frame[0] = (byte) 0xDD;
        System.arraycopy(tail, 0, frame, 1, tail.length);
        return frame;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** CRC-8 with polynomial 0x07 and initial value 0, as the printer checks it. */
    public static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /** Records what the SDK reports: "port,code" for each connect response, and each data map. */
    public static final class Recorder implements RespCallback {
        public final List<String> responses = new CopyOnWriteArrayList<>();
        public final List<Map<String, String>> data = new CopyOnWriteArrayList<>();

        @Override
        public boolean autoSPPBond() {
            return true;
        }

        @Override
        public void onConnectRespsonse(int port, int code) {
            responses.add(port + "," + code);
        }

        @Override
        public void onDataResponse(HashMap<String, String> map) {
            data.add(new HashMap<>(map));
        }

        public boolean got(String key, String value) {
            return data.stream().anyMatch(map -> value.equals(map.get(key)));
        }
    }

    /** After a BLE connect was asked for: answers it as a printer offering the app's service. */
    public static BlePrinter acceptBle(String mac) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        await("connectGatt", () -> !gatts.isEmpty() && !shadowOf(gatts.get(gatts.size() - 1)).isClosed());
        BlePrinter printer = new BlePrinter(gatts.get(gatts.size() - 1));
        ShadowBluetoothGatt shadowGatt = shadowOf(printer.gatt);
        shadowGatt.addDiscoverableService(printer.service);
        shadowGatt.notifyConnection(mac);
        return printer;
    }

    /** The printer's side of one BLE link. */
    public static final class BlePrinter {
        public final BluetoothGatt gatt;
        final BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private volatile CountDownLatch hold;
        private final AtomicBoolean inFlight = new AtomicBoolean();
        private final AtomicInteger overlaps = new AtomicInteger();

        BlePrinter(BluetoothGatt gatt) {
            this.gatt = gatt;
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                /** Robolectric's GATT reads the value once for each write it accepts, before its completion. */
                @Override
                public byte[] getValue() {
                    byte[] value = super.getValue();
                    synchronized (received) {
                        received.write(value, 0, value.length);
                    }
                    CountDownLatch held = hold;
                    if (held != null) {
                        if (inFlight.getAndSet(true)) overlaps.incrementAndGet();
                        try {
                            held.await();
                        } catch (InterruptedException ignored) {
                            // the test ended
                        }
                        inFlight.set(false);
                    }
                    return value;
                }
            });
        }

        /** From now on each write stays in flight, its completion held back, until release(). */
        public void hold() {
            hold = new CountDownLatch(1);
        }

        public boolean writeInFlight() {
            return inFlight.get();
        }

        /** Completes the writes held in flight; returns how many began while another was in flight. */
        public int release() {
            CountDownLatch held = hold;
            hold = null;
            held.countDown();
            return overlaps.get();
        }

        /** Every byte the printer was sent so far. */
        public byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /** The printer sends a notification. */
        public void reply(byte[] frame) {
            notify.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }
}
