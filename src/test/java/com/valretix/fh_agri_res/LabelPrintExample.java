/*
 * Runs one scripted session from start to finish and prints it instead of asserting. Robolectric
 * builds MainActivity, the test takes its method-channel handler and scan stream from the engine's
 * messenger, and it places a shadow LE device named CT230B in the scanner's results. Channel calls
 * then scan, connect, print a QR label and a detail label, and disconnect. Each call prints its
 * arguments and result, scan events are printed as they arrive, and received dumps the bytes the
 * simulated printer got, line by line. PrinterHost.tearDown runs in finally, so a failure midway
 * still cleans up.
 */
package com.valretix.fh_agri_res;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.pelrotor.ctprinter.ctpl.PrinterHost;

import ctpl.ByteUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: Robolectric launches MainActivity as Android would, this class plays the Dart side
 * on its channels and Android's side of one BLE printer, and prints every event, every result
 * and what the printer received. Not part of the test command; run it with
 * {@code mvn -B -ntp -q test -Dtest=LabelPrintExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintExample {
    private static final String MAC = "DC:0D:30:12:34:56";
    private MethodChannel.MethodCallHandler handler;

    @Test
    public void printTwoLabels() throws Exception {
        PrinterHost.setUp();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
            handler = messenger.getMethodCallHandler("com.valretix.agricultural_res_management");
            messenger.getStreamHandler("com.valretix.agricultural_res_management/scan")
                    .onListen(null, event -> System.out.println("event: " + event));

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice advertised = adapter.getRemoteDevice(MAC);
            shadowOf(advertised).setName("CT230B");
            shadowOf(advertised).setType(BluetoothDevice.DEVICE_TYPE_LE);
            // The result is added before startScanDevice, so the scan that starts is expected to
            // report it.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(advertised, null, -48, 0));

            call("setConnectListener", null);
            call("startScanDevice", null);
            PrinterHost.settle();
            call("stopScanDevice", null);
            call("connectDevice", Map.of("deviceMac", MAC));
            // connectDevice only starts the link; acceptBle completes it on the printer side.
            PrinterHost.BlePrinter printer = PrinterHost.acceptBle(MAC);
            PrinterHost.settle();

            call("drawQRCode", Map.of("content", "https://trace.example/batch/2026-1216-0007"));
            // qrEnd marks where the first label ended, so the second dump shows only the detail
            // label's bytes.
            int qrEnd = received(printer, 0);

            Map<String, Object> detail = new HashMap<>();
            // Reuses the half-black test PNG from MainActivityJobsTest, which is package-private
            // static for this.
            detail.put("image", MainActivityJobsTest.png());
            detail.put("sourceNumber", "2026-1216-0007");
            detail.put("proportion", "1箱×20袋");
            detail.put("inData", "2026-12-16");
            detail.put("productionName", "有机大米");
            detail.put("manufacturer", "绿野农业合作社");
            call("drawDetailInfo", detail);
            received(printer, qrEnd);

            call("isConnected", null);
            call("disconnectDevice", null);
            PrinterHost.settle();
            call("isConnected", null);
        } finally {
            PrinterHost.tearDown();
        }
    }

    private void call(String method, Map<String, Object> arguments) {
        StringBuilder shown = new StringBuilder("call: " + method);
        if (arguments != null) {
            // PNG bytes are shown as a length, because printing the array itself would show only
            // its identity.
            arguments.forEach((key, value) -> shown.append(" ").append(key).append("=")
                    .append(value instanceof byte[] ? ((byte[]) value).length + " bytes of PNG" : value));
        }
        System.out.println(shown);
        handler.onMethodCall(new MethodCall(method, arguments), value -> System.out.println("result: " + method + " -> " + value));
    }

    /** Waits for one whole label after the given offset and prints it; returns where it ended. */
    private static int received(PrinterHost.BlePrinter printer, int from) throws Exception {
        Charset gbk = Charset.forName("GBK");
        // Waits until the whole stream decodes under GBK to end in a PRINT line and has grown past
        // from, so an earlier label's ending does not count.
        PrinterHost.await("a label", () -> new String(printer.received(), gbk).endsWith("PRINT 1,1\r\n")
                && printer.received().length > from);
        byte[] sent = printer.received();
        System.out.println("printer received " + (sent.length - from) + " bytes:");
        int at = from;
        // Walks line by line, but a BITMAP payload is binary and can contain '\n' bytes, so it is
        // skipped by its size rather than searched for line ends.
        while (at < sent.length) {
            int end = at;
            while (end < sent.length && sent[end] != '\n') end++;
            String line = new String(sent, at, Math.min(end + 1, sent.length) - at, gbk);
            if (line.startsWith("BITMAP ")) {
                // BITMAP x,y,widthBytes,height,mode, is followed by widthBytes x height bytes.
                int header = at;
                // The loop advances header one byte past each byte it checks, so it stops just
                // after the fifth comma; for "BITMAP 14,14,19,150,1," that gives 22 bytes.
                for (int commas = 0; commas < 5; header++) {
                    if (sent[header] == ',') commas++;
                }
                header -= at;
                // The 15 bytes after "BITMAP " split into 14, 14, 19, 150, 1 (the trailing empty
                // field is dropped), so fields[2] is 19 and fields[3] is 150.
                String[] fields = new String(sent, at + 7, header - 7, gbk).split(",");
                int widthBytes = Integer.parseInt(fields[2]);
                int rows = Integer.parseInt(fields[3]);
                System.out.println("  " + new String(sent, at, header, gbk) + " then " + rows + " rows of " + widthBytes + " bytes:");
                for (int row = 0; row < rows; row++) {
                    int start = at + header + row * widthBytes;
                    System.out.println("    " + ByteUtils.toHexString(Arrays.copyOfRange(sent, start, start + widthBytes)));
                }
                // Skips the header and the payload, for example 22 + 19 * 150 = 2872 bytes.
                at += header + rows * widthBytes;
            } else {
                System.out.println("  " + line.trim());
                at = end + 1;
            }
        }
        // Returns the full length, so the next call starts where this label ended.
        return sent.length;
    }
}
