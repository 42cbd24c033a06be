/*
 * Checks each job of MainActivity's method channel against a simulated BLE printer. setUp builds
 * the activity and takes the channel's call handler. It subscribes to the scan stream, collecting
 * every event into events, then registers the connect listener, so connection states arrive on the
 * same list as "2|&|code" strings. call invokes the handler directly and returns whatever reached
 * the result callback, so it sees only results delivered before onMethodCall returns. connect,
 * printed and png are steps shared by the tests: bring the link up and wait for the connected
 * event, wait for a finished label with an empty BLE queue, and build a half-black picture.
 */
package com.valretix.fh_agri_res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelrotor.ctprinter.ctpl.PrinterHost;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each job of MainActivity's method channel, with the Dart side played through the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    private static final String MAC = "00:11:22:33:AA:BB";
    private static final Charset GBK = Charset.forName("GBK");
    private MethodChannel.MethodCallHandler handler;
    /**
     * Holds scan results ("name&|&mac") and connection events ("2|&|code") in arrival order; tests
     * clear it when an earlier event would satisfy a later wait.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PrinterHost.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        handler = messenger.getMethodCallHandler("com.valretix.agricultural_res_management");
        messenger.getStreamHandler("com.valretix.agricultural_res_management/scan").onListen(null, events::add);
        call("setConnectListener", null);
    }

    @After
    public void tearDown() {
        PrinterHost.tearDown();
    }

    private Object call(String method, Object arguments) {
        Object[] result = new Object[1];
        // The one-element array lets the callback lambda store the result; it stays null if the
        // handler answers later.
        handler.onMethodCall(new MethodCall(method, arguments), value -> result[0] = value);
        return result[0];
    }

    private PrinterHost.BlePrinter connect() throws Exception {
        call("connectDevice", Map.of("deviceMac", MAC));
        PrinterHost.BlePrinter printer = PrinterHost.acceptBle(MAC);
        // Returns only after the connected event, so a test's first command goes over an
        // established link.
        PrinterHost.await("connected event", () -> events.contains("2|&|256"));
        return printer;
    }

    /** Waits until the printer got a stream ending in PRINT and the BLE queue has drained. */
    private byte[] printed(PrinterHost.BlePrinter printer) throws Exception {
        PrinterHost.await("a whole label", () -> new String(printer.received(), GBK).endsWith("PRINT 1,1\r\n"));
        // Checked right after the PRINT line arrives, so a label counts as printed only when
        // nothing is still waiting to be written.
        assertTrue(PrinterHost.nothingQueued());
        return printer.received();
    }

    /** A 100 x 100 PNG, black in its top half and white in its bottom half. */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Covers rows 0 to 49; the rest stays white from drawColor.
        canvas.drawRect(0, 0, 100, 50, black);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void connectReportsTheLinkAndIsConnectedFollowsIt() throws Exception {
        assertEquals(false, call("isConnected", null));
        // A BLE client needs no advertising permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        connect();
        assertEquals(true, call("isConnected", null));
    }

    @Test
    public void connectRefusesWithoutScanPermissionAnIllFormedMacAndBluetoothOff() throws Exception {
        // Each refusal must produce its own event code: 516 without scan permission, 515 for a
        // lower-case MAC and 517 with the adapter off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        call("connectDevice", Map.of("deviceMac", MAC));
        PrinterHost.await("516", () -> events.contains("2|&|516"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        call("connectDevice", Map.of("deviceMac", "00:11:22:33:aa:bb"));
        PrinterHost.await("515", () -> events.contains("2|&|515"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        call("connectDevice", Map.of("deviceMac", MAC));
        PrinterHost.await("517", () -> events.contains("2|&|517"));
        assertEquals(false, call("isConnected", null));
    }

    @Test
    public void scanPassesOnNamedLeAndDualModeDevicesUntilStopped() throws Exception {
        // Rows are MAC, name and device type; the unnamed LE device and the classic device are
        // expected to be left out of the events.
        String[][] found = {{"00:00:00:00:00:01", "LE printer", "" + BluetoothDevice.DEVICE_TYPE_LE},
                {"00:00:00:00:00:02", "Dual printer", "" + BluetoothDevice.DEVICE_TYPE_DUAL},
                {"00:00:00:00:00:03", null, "" + BluetoothDevice.DEVICE_TYPE_LE},
                {"00:00:00:00:00:04", "Classic", "" + BluetoothDevice.DEVICE_TYPE_CLASSIC}};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (String[] each : found) {
            BluetoothDevice device = adapter.getRemoteDevice(each[0]);
            shadowOf(device).setName(each[1]);
            shadowOf(device).setType(Integer.parseInt(each[2]));
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        }
        // Robolectric's scanner hands the results it holds to each scan that starts.
        call("startScanDevice", null);
        PrinterHost.settle();
        // Only the two named LE and dual-mode devices appear, in the order the scanner held them.
        assertEquals(Arrays.asList("LE printer&|&00:00:00:00:00:01", "Dual printer&|&00:00:00:00:00:02"), events);
        call("stopScanDevice", null);
        // Stopping must remove the scan callback from the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void drawQRCodeSendsSizeQrAndPrint() throws Exception {
        PrinterHost.BlePrinter printer = connect();
        // A 405-character payload, 5 + 40 * 10, which must be sent whole inside the QRCODE quotes.
        String content = "AGRI-" + "0123456789".repeat(40);
        call("drawQRCode", Map.of("content", content));
        assertEquals("SIZE 55 mm,40 mm\r\nQRCODE 90,40,M,8,M,0,\"" + content + "\"\r\nPRINT 1,1\r\n",
                new String(printed(printer), GBK));
    }

    @Test
    public void drawBitmapSendsTheScaledPictureAsBits() throws Exception {
        PrinterHost.BlePrinter printer = connect();
        call("drawBitmap", Map.of("image", png()));
        byte[] sent = printed(printer);
        // The picture goes out as 150 rows of 19 bytes, which is 152 bits per row.
        byte[] head = "SIZE 50 mm,40 mm\r\nBITMAP 14,14,19,150,1,".getBytes(GBK);
        assertArrayEquals(head, Arrays.copyOf(sent, head.length));
        // Header, then 19 * 150 = 2850 payload bytes, then the 11-byte PRINT line, with nothing
        // else in between.
        assertEquals(head.length + 19 * 150 + "PRINT 1,1\r\n".length(), sent.length);
        byte[] dark = new byte[19];
        byte[] light = new byte[19];
        Arrays.fill(light, (byte) 0xFF);
        // The top half of the picture is black (0 bits), the bottom half white (1 bits).
        assertArrayEquals(dark, Arrays.copyOfRange(sent, head.length + 19 * 10, head.length + 19 * 11));
        assertArrayEquals(light, Arrays.copyOfRange(sent, head.length + 19 * 140, head.length + 19 * 141));
    }

    @Test
    public void drawDetailInfoSendsBitmapThenGbkTexts() throws Exception {
        PrinterHost.BlePrinter printer = connect();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("image", png());
        arguments.put("sourceNumber", "SN20261216");
        arguments.put("proportion", "1:10");
        arguments.put("inData", "2026-12-16");
        arguments.put("productionName", "有机大米");
        arguments.put("manufacturer", "农业合作社");
        call("drawDetailInfo", arguments);
        byte[] sent = printed(printer);
        // After the bitmap come the texts in order, with a fixed packing-ratio label before the
        // proportion and the product name at double scale, all encoded in GBK.
        byte[] texts = ("TEXT 170,12,\"TSS24.BF2\",0,1,1,0,\"SN20261216\"\r\n"
                + "TEXT 170,66,\"TSS24.BF2\",0,1,1,0,\"包装比例：\"\r\n"
                + "TEXT 170,90,\"TSS24.BF2\",0,1,1,0,\"1:10\"\r\n"
                + "TEXT 170,124,\"TSS24.BF2\",0,1,1,0,\"2026-12-16\"\r\n"
                + "TEXT 14,174,\"TSS24.BF2\",0,2,2,0,\"有机大米\"\r\n"
                + "TEXT 14,234,\"TSS24.BF2\",0,1,1,0,\"农业合作社\"\r\n"
                + "PRINT 1,1\r\n").getBytes(GBK);
        byte[] head = "SIZE 50 mm,40 mm\r\nBITMAP 14,14,19,150,1,".getBytes(GBK);
        assertArrayEquals(head, Arrays.copyOf(sent, head.length));
        // Everything after the 2850 payload bytes must match exactly, so no extra line can slip
        // in.
        assertArrayEquals(texts, Arrays.copyOfRange(sent, head.length + 19 * 150, sent.length));
    }

    @Test
    public void getPrinterModelQueriesAndTheReplyReachesOnDataResponse() throws Exception {
        PrinterHost.BlePrinter printer = connect();
        call("getPrinterModel", null);
        // The model query is one 8-byte frame with no data, so the printer's buffer holds exactly
        // that frame.
        PrinterHost.await("model query", () -> printer.received().length == 8);
        byte[] query = printer.received();
        assertEquals((byte) 0xDD, query[0]);
        // Bytes 2 to 5 are 4, 2, 0, 0: the same scope and operate as the hardware model query in
        // SdkReplyTest, then two zeros.
        assertArrayEquals(new byte[]{4, 2, 0, 0}, Arrays.copyOfRange(query, 2, 6));
        assertEquals((byte) 0xDD, query[7]);
        byte[] name = Arrays.copyOf("CT230B".getBytes(GBK), 48);
        // The reply's operate is 0x82, the request's 2 with bit 0x80 set; the job is checked
        // through the log line it writes, not through an event.
        printer.reply(PrinterHost.frame(7, 4, 0x82, name));
        PrinterHost.await("Model logged", () -> ShadowLog.getLogsForTag("App.TAG").stream()
                .anyMatch(log -> log.msg.equals("Model = CT230B")));
    }

    @Test
    public void disconnectDropsTheLinkAndAclLossReportsIt() throws Exception {
        // Disconnecting with no link must not fail and leaves isConnected false.
        call("disconnectDevice", null);
        assertEquals(false, call("isConnected", null));
        PrinterHost.BlePrinter printer = connect();
        call("disconnectDevice", null);
        // The GATT link must already be closed when the call returns, before the disconnected
        // event arrives.
        assertFalse(shadowOf(printer.gatt).isConnected());
        PrinterHost.await("disconnected event", () -> events.contains("2|&|4"));
        assertEquals(false, call("isConnected", null));
        // Clears the earlier "2|&|4" so the wait below can only be satisfied by the new loss.
        events.clear();
        connect();
        // The broadcast carries no device extra; the app is expected to treat it as losing the
        // link.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        PrinterHost.await("link lost event", () -> events.contains("2|&|4"));
        assertEquals(false, call("isConnected", null));
    }
}
