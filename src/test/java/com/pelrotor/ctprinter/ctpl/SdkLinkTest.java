/*
 * Tests of CTPL links over SPP and USB, of refused connects and of link loss, with PrinterHost
 * preparing the process, permissions and adapter and Robolectric's shadows playing the remote
 * device, socket and USB manager. Each test calls connect and then waits for the Recorder's
 * "port,code" strings; outgoing bytes are read from the socket's sink or from the drained USB
 * pipe, and replies are fed into the socket's input. Broadcasts sent through the application
 * context stand for bonding, pairing, permission, adapter and detach events.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** SPP and USB links, connect refusals and link loss, with the printer played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class SdkLinkTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final PrinterHost.Recorder recorder = new PrinterHost.Recorder();
    private final CTPL ctpl = CTPL.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Interrupted in tearDown so the draining thread does not outlive its test.
     */
    private Thread drain;

    @Before
    public void setUp() throws Exception {
        PrinterHost.setUp();
        // init runs after PrinterHost.setUp, which resets the Connector's fields and the CTPL
        // buffer left by earlier tests.
        ctpl.init(RuntimeEnvironment.getApplication(), recorder);
    }

    @After
    public void tearDown() {
        if (drain != null) drain.interrupt();
        PrinterHost.tearDown();
    }

    /**
     * USB devices are built with a null MAC; the port alone picks the link.
     */
    private static Device device(CTPL.Port port, String mac) {
        Device device = new Device();
        device.setPort(port);
        device.setBluetoothMacAddr(mac);
        return device;
    }

    private BluetoothDevice remote(String mac, int bondState) {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The bond state set here on the shadow is what the SDK sees when it asks the remote
        // device.
        shadowOf(remote).setBondState(bondState);
        return remote;
    }

    private void awaitResponse(String response) throws InterruptedException {
        PrinterHost.await(response, () -> recorder.responses.contains(response));
    }

    /**
     * Builds a printer-class interface with bulk OUT 0x01 and, when bothEndpoints is true, bulk IN
     * 0x81, 512-byte packets; permitted sets whether the shadow UsbManager reports permission as
     * already granted.
     */
    private UsbDevice attachUsb(boolean bothEndpoints, boolean permitted) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        printer.setEndpoints(bothEndpoints ? new Parcelable[]{out, in} : new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1FC9, 0x2016, 0, 0, 0, "maker", "printer",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, permitted);
        return usb;
    }

    /**
     * Starts taking what goes out over the USB link. Robolectric's connection writes every bulk
     * transfer, the idle read loop's too, to one small pipe, so it is drained all the time; the
     * read loop's transfers only add zero bytes, which are left out.
     */
    private ByteArrayOutputStream drainUsb() throws Exception {
        // Reaches the connected Device's usbConnection through PrinterHost's reflection helper, so
        // a link must already be up.
        InputStream sink = shadowOf(PrinterHost.connectedDevice().usbConnection).getOutgoingDataStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        drain = new Thread(() -> {
            try {
                byte[] chunk = new byte[4096];
                while (!Thread.currentThread().isInterrupted()) {
                    // A blocking read wakes a writer that waits for room in the pipe.
                    int length = sink.read(chunk);
                    // Locks the same stream the test locks before reading it, so a partial write
                    // is never seen.
                    synchronized (got) {
                        // Zero bytes are dropped, so data sent through this link must contain no
                        // zeros to be compared exactly.
                        for (int k = 0; k < length; k++) if (chunk[k] != 0) got.write(chunk[k]);
                    }
                }
            } catch (Exception ignored) {
                // the link was closed or the test ended
            }
        });
        drain.start();
        return got;
    }

    @Test
    public void sppToABondedPrinterSendsBufferedCommandsAndReadsReplies() throws Exception {
        remote(MAC, BluetoothDevice.BOND_BONDED);
        // Not connected yet: execute keeps the buffer for later.
        ctpl.setPrintDensity(8).execute();
        // The test expects port 1 with code 257 once the SPP link to a bonded device is up.
        ctpl.connect(device(CTPL.Port.SPP, MAC));
        awaitResponse("1,257");
        assertTrue(ctpl.isConnected());
        ctpl.setPrintSpeed(3).execute();
        // Both commands arrive together: the density kept from before the connect and the speed
        // added after it.
        byte[] expected = "DENSITY 8\r\nSPEED 3\r\n".getBytes(StandardCharsets.US_ASCII);
        InputStream sink = shadowOf(PrinterHost.connectedDevice().bluetoothSocket).getOutputStreamSink();
        byte[] sent = new byte[expected.length];
        // A single read is expected to return every byte at once.
        assertEquals(expected.length, sink.read(sent));
        assertArrayEquals(expected, sent);

        OutputStream feeder = shadowOf(PrinterHost.connectedDevice().bluetoothSocket).getInputStreamFeeder();
        // A reply frame with code bytes 5 and 0x82 and data 9 is expected to surface as a data map
        // holding Density 9.
        feeder.write(PrinterHost.frame(1, 5, 0x82, (byte) 9));
        feeder.flush();
        PrinterHost.await("density reply", () -> recorder.got("Density", "9"));
    }

    @Test
    public void sppToAnUnbondedPrinterBondsWithTheFirstPinThenConnects() throws Exception {
        BluetoothDevice remote = remote(MAC, BluetoothDevice.BOND_NONE);
        // setCreatedBond(true) lets the shadow's createBond succeed.
        shadowOf(remote).setCreatedBond(true);
        ctpl.connect(device(CTPL.Port.SPP, MAC));
        // createBond was asked for: the shadow then reports the device bonded.
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());
        // The pairing request is ordered so the SDK can answer it; the test expects the pin "0000"
        // and still no link until the bond-state broadcast arrives.
        context.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote), null);
        PrinterHost.settle();
        assertArrayEquals("0000".getBytes(StandardCharsets.UTF_8), shadowOf(remote).getPin());
        assertFalse(ctpl.isConnected());
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        awaitResponse("1,257");
        assertTrue(ctpl.isConnected());
    }

    @Test
    public void sppBondRefusedReports518() throws Exception {
        // Without setCreatedBond the device stays unbonded, so the bond-state broadcast leads to
        // port 1 with code 518.
        BluetoothDevice remote = remote(MAC, BluetoothDevice.BOND_NONE);
        ctpl.connect(device(CTPL.Port.SPP, MAC));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        awaitResponse("1,518");
        assertFalse(ctpl.isConnected());
    }

    @Test
    public void usbSendsByBulkTransferInParts() throws Exception {
        attachUsb(true, true);
        ctpl.connect(device(CTPL.Port.USB, null));
        awaitResponse("4,258");
        ByteArrayOutputStream sent = drainUsb();
        byte[] data = new byte[40000];
        // Values run from 1 to 251 and never hit zero, so the drain's zero filter removes none of
        // the 40000 bytes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (1 + i % 251);
        ctpl.append(data).execute();
        PrinterHost.await("40000 bytes", () -> sent.size() >= data.length);
        synchronized (sent) {
            assertArrayEquals(data, sent.toByteArray());
        }
    }

    @Test
    public void usbWaitsForPermissionAndRefusesAnotherDeviceOrAnInterfaceWithoutBothBulkEndpoints() throws Exception {
        // Permission starts refused, so connect must report nothing until the permission broadcast
        // named after the package arrives with permission true.
        UsbDevice usb = attachUsb(true, false);
        ctpl.connect(device(CTPL.Port.USB, null));
        PrinterHost.settle();
        assertTrue(recorder.responses.isEmpty());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        context.sendBroadcast(new Intent(context.getPackageName() + ".usb_permission_resp").putExtra("permission", true));
        awaitResponse("4,258");
        drainUsb();

        ctpl.disconnect();
        // Disconnect reports "4,4" before returning, since this is checked without waiting.
        assertEquals(Arrays.asList("4,258", "4,4"), recorder.responses);
        Device other = device(CTPL.Port.USB, null);
        other.setUsbDeviceVendorId(0x0483);
        other.setUsbDeviceProductId(0x5740);
        // No attached device has vendor 0x0483 and product 0x5740, so "4,520" is expected at once,
        // as the third response.
        ctpl.connect(other);
        assertEquals("4,520", recorder.responses.get(2));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usb);
        // The replacement interface has only the OUT endpoint, which the test expects to be
        // refused with "4,520" as well.
        attachUsb(false, true);
        ctpl.connect(device(CTPL.Port.USB, null));
        awaitResponse("4,520");
    }

    @Test
    public void connectRefusesUnsupportedPortsPendingAndRepeatedConnects() throws Exception {
        ctpl.connect(device(CTPL.Port.WIFI, MAC));
        ctpl.connect(device(CTPL.Port.COM, MAC));
        ctpl.connect(device(CTPL.Port.BLE, MAC));
        ctpl.connect(device(CTPL.Port.BLE, MAC));
        // WIFI and COM are each refused with "0,512"; the first BLE connect stays pending and
        // reports nothing, and the second, made while it is pending, gets "2,513".
        assertEquals(Arrays.asList("0,512", "0,512", "2,513"), recorder.responses);
        // The shadow's name is what getConnectedBLEName is expected to return after the link is
        // up.
        shadowOf(remote(MAC, BluetoothDevice.BOND_NONE)).setName("CT230B");
        PrinterHost.acceptBle(MAC);
        awaitResponse("2,256");
        assertEquals(MAC, ctpl.getConnectedBLEMac());
        assertEquals("CT230B", ctpl.getConnectedBLEName());
        ctpl.connect(device(CTPL.Port.BLE, MAC));
        // Connecting to the same BLE printer while linked is refused with "2,514".
        assertEquals("2,514", recorder.responses.get(recorder.responses.size() - 1));
    }

    @Test
    public void bluetoothOffAndUsbDetachCloseTheLink() throws Exception {
        remote(MAC, BluetoothDevice.BOND_BONDED);
        ctpl.connect(device(CTPL.Port.SPP, MAC));
        awaitResponse("1,257");
        // The adapter turning off is expected to close the SPP link and report port 1 with code 4.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        awaitResponse("1,4");
        assertFalse(ctpl.isConnected());

        attachUsb(true, true);
        ctpl.connect(device(CTPL.Port.USB, null));
        awaitResponse("4,258");
        drainUsb();
        // The detach broadcast is expected to close the USB link and report port 4 with code 4.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        awaitResponse("4,4");
        assertFalse(ctpl.isConnected());
    }
}
