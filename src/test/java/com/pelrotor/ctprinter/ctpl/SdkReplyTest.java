/*
 * Drives the CTPL SDK against a simulated BLE printer from PrinterHost, checking both the exact
 * frames the printer receives and the values CTPL reports to the Recorder. Each test sends a
 * command or query, compares the outgoing bytes with a frame built by PrinterHost.frame, then
 * feeds reply frames back and waits for the matching key/value pairs. setUp leaves every test on a
 * live link: it initialises CTPL with this test's recorder, connects a BLE Device by MAC and
 * service UUID, accepts the link on the printer side and blocks until the connected response
 * arrives. The sends, replies and query helpers pair one outgoing frame with one reply, whose
 * operate code is the request's with bit 0x80 set.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

/** Queries and their replies, OTA transfers and BLE flow control, with a BLE printer played on Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class SdkReplyTest {
    private static final String MAC = "00:11:22:33:44:66";
    /**
     * Collects what CTPL reports; the tests read its responses list, its data maps and got(key,
     * value).
     */
    private final PrinterHost.Recorder recorder = new PrinterHost.Recorder();
    private final CTPL ctpl = CTPL.getInstance();
    /**
     * Assigned in setUp once the printer side has accepted the link, so each test can read and
     * answer frames through it.
     */
    private PrinterHost.BlePrinter printer;

    @Before
    public void setUp() throws Exception {
        PrinterHost.setUp();
        ctpl.init(RuntimeEnvironment.getApplication(), recorder);
        Device device = new Device();
        device.setPort(CTPL.Port.BLE);
        device.setBluetoothMacAddr(MAC);
        device.setBleServiceUUID(PrinterHost.SERVICE_UUID);
        // The connect finishes only after acceptBle completes the printer side, and the await then
        // blocks until the recorder lists the response the tests treat as connected.
        ctpl.connect(device);
        printer = PrinterHost.acceptBle(MAC);
        PrinterHost.await("connected", () -> recorder.responses.contains("2,256"));
    }

    @After
    public void tearDown() {
        PrinterHost.tearDown();
    }

    /** Runs the call, waits for one frame to reach the printer and checks its code and data. */
    private byte[] sends(Runnable call, int scope, int operate, byte... data) throws Exception {
        // Only bytes added after this point are compared; a frame is 8 bytes wrapped around its
        // data, so a query with no data waits for exactly 8 new bytes.
        int before = printer.received().length;
        call.run();
        PrinterHost.await("a frame", () -> printer.received().length >= before + 8 + data.length);
        byte[] sent = Arrays.copyOfRange(printer.received(), before, printer.received().length);
        // Byte 1 of the sent frame is copied into the expected frame, so whatever CTPL put there
        // is accepted as-is, while scope, operate and data must match exactly.
        assertArrayEquals(PrinterHost.frame(sent[1], scope, operate, data), sent);
        return sent;
    }

    /**
     * The expected strings are read as key/value pairs and awaited one after another; for example
     * "Speed", "4" waits until the recorder got Speed=4, and an odd count would fail with an index
     * error.
     */
    private void replies(int scope, int operate, byte[] data, String... expected) throws Exception {
        printer.reply(PrinterHost.frame(1, scope, operate, data));
        for (int i = 0; i < expected.length; i += 2) {
            String key = expected[i];
            String value = expected[i + 1];
            PrinterHost.await(key + "=" + value, () -> recorder.got(key, value));
        }
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // The cast keeps the low 8 bits, so 0xC9 becomes the byte -55 and 0x80 becomes -128.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** Text in a zero-padded field of the given width. */
    private static byte[] field(String text, int width) {
        // copyOf pads with zeros or cuts to the width: "CT230B" in 48 becomes 6 letters and 42
        // zero bytes, "V2" in 2 is exactly its two letters.
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), width);
    }

    private void query(Supplier<CTPL> query, int scope, int operate, byte[] reply, String... expected) throws Exception {
        // Queries carry no data, so only the header and trailer are checked before the reply is
        // fed back.
        sends(() -> query.get().execute(), scope, operate);
        replies(scope, operate | 0x80, reply, expected);
    }

    @Test
    public void eachQueryIsAnsweredThroughOnDataResponse() throws Exception {
        query(ctpl::queryPrintState, 1, 1, bytes(0x20), "DeviceCover", "Close", "DeviceIdle", "false", "PaperReady", "true");
        query(ctpl::queryHardwareModel, 4, 2, field("CT230B", 48), "Model", "CT230B");
        query(ctpl::queryDensity, 5, 2, bytes(8), "Density", "8");
        query(ctpl::querySpeed, 5, 3, bytes(0, 4), "Speed", "4");
        query(ctpl::queryBattery, 5, 6, bytes(80), "Battery", "80");
        query(ctpl::queryMemoryPrint, 5, 7, bytes(1), "MemoryPrint", "On");
        query(ctpl::queryPaperType, 5, 17, bytes(2), "PaperType", "BlackMark");
        query(ctpl::queryAutoShutdown, 5, 18, bytes(30), "AutoShutdownMinute", "30");
        query(ctpl::queryPrintMode, 5, 52, bytes(3), "PrintMode", "Label-BlackMark");
        query(ctpl::queryHardwareVersion, 5, 51, field("V2", 2), "HardwareVersion", "V2");
        query(ctpl::queryCompressPrint, 5, 53, bytes(1), "SupportCompress", "true");
        // A 48-byte reply whose version text is zero-padded; byte 44 is set apart from the
        // padding, and the test expects that to report BleFlowControl true alongside the version.
        byte[] binary = field("1.1.8-2026", 48);
        binary[44] = 32;
        query(ctpl::queryBinaryInfo, 5, 4, binary, "BinaryVersion", "1.1.8-2026", "BleFlowControl", "true");
        // Each pair is read big-endian: 0x1F, 0xC9 is 31 * 256 + 201 = 8137 and 0x20, 0x16 is 32 *
        // 256 + 22 = 8214.
        query(ctpl::queryVidAndPid, 6, 8, bytes(0x1F, 0xC9, 0x20, 0x16), "VID", "8137", "PID", "8214");

        // Blocks: the first two bytes name the first and last field, then the fields follow.
        sends(() -> ctpl.queryHardwareConfig().execute(), 6, 2, (byte) 1, (byte) 9);
        // The reply echoes the requested 1..9 range, then a 16-byte model field and the remaining
        // field bytes, from which all six values are awaited.
        replies(6, 0x82, PrinterHost.concat(bytes(1, 9), field("CT230B", 16), bytes(1, 1, 0, 1, 0, 72, 0x01, 0x2C, 1)),
                "Model", "CT230B", "Dpi", "300", "TwoColor", "false", "DevicePrintMaxWidthMM", "72",
                "DevicePrintMaxHeightMM", "300", "PrintAlignment", "Center");
        query(ctpl::queryFirmwareInfo, 6, 3, bytes(1, 12, 0, 0, 3, 0x41, 0, 3, 4, 9, 0, 5, 1, 2, 1, 6, 15, 0, 1, 0, 0),
                "SmartVelocity", "On", "DeviceCover", "Open", "PaperType", "Label", "Speed", "5",
                "AutoShutdownMinute", "15", "MemoryBufferIdle", "65536");
        query(ctpl::queryDisplayInfo, 6, 4, PrinterHost.concat(bytes(1, 5, 2), field("SN123", 48), field("F1.0", 16), field("H2", 6), bytes(77)),
                "PrintMode", "Label-Continuous", "SerialNumber", "SN123", "FirmwareVersion", "F1.0",
                "HardwareVersion", "H2", "Battery", "77");
    }

    @Test
    public void statusWithAPrintSerialIsHeldBackAndASplitFrameParsesOnce() throws Exception {
        // A status reply with a nonzero last byte is sent with nothing awaited; the next one, with
        // a zero last byte and 0x10 first, must report DevicePause, and PrintSerial=5 must still
        // be absent afterwards.
        replies(1, 0x81, bytes(0, 0, 0, 0, 0x80, 5));
        replies(1, 0x81, bytes(0x10, 0, 0, 0, 0x80, 0), "DevicePause", "true");
        assertFalse(recorder.got("PrintSerial", "5"));

        byte[] frame = PrinterHost.frame(2, 5, 0x82, (byte) 6);
        // One reply is split after its fourth byte, so the parser has to join the two pieces into
        // one frame.
        printer.reply(Arrays.copyOf(frame, 4));
        printer.reply(Arrays.copyOfRange(frame, 4, frame.length));
        PrinterHost.await("density", () -> recorder.got("Density", "6"));
        // settle gives any second delivery of the same frame time to appear before the count,
        // which must be exactly one.
        PrinterHost.settle();
        assertEquals(1, recorder.data.stream().filter(map -> "6".equals(map.get("Density"))).count());
    }

    @Test
    public void otaAndFontTransfersSendChunksThenTheirChecksum() throws Exception {
        byte[] image = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        // request, chunk and verify frames; size, ready and result replies
        int[][] codes = {{2, 3, 4, 0x82, 0x83, 0x84}, {0x11, 0x12, 0x13, 0x91, 0x92, 0x93}};
        String[][] keys = {{"OTAPackage", "OTAProgress", "OTA"}, {"OTAFontPackage", "OTAFontProgress", "OTA-Font"}};
        for (int kind = 0; kind < 2; kind++) {
            int[] code = codes[kind];
            String[] names = keys[kind];
            boolean ota = kind == 0;
            // The request frame carries 1 for firmware OTA and 0 for a font package.
            sends(() -> {
                if (ota) ctpl.requestOTA(image);
                else ctpl.requestOTAFont(image);
            }, 2, code[0], (byte) (ota ? 1 : 0));
            // The size reply makes CTPL send the first chunk; the expected 4-byte chunks cut the
            // 10-byte image into 4, 4 and 2 bytes, three chunks in all.
            sends(() -> printer.reply(PrinterHost.frame(1, 2, code[3], bytes(0, 4))), 2, code[1], bytes(1, 2, 3, 4));
            PrinterHost.await(names[0], () -> recorder.got(names[0], "4"));
            // Each ready reply releases the next chunk, and the ready reply after the last chunk
            // brings the verify frame with the CRC-8 of the whole image.
            sends(() -> printer.reply(PrinterHost.frame(1, 2, code[4], bytes(0))), 2, code[1], bytes(5, 6, 7, 8));
            sends(() -> printer.reply(PrinterHost.frame(1, 2, code[4], bytes(0))), 2, code[1], bytes(9, 10));
            sends(() -> printer.reply(PrinterHost.frame(1, 2, code[4], bytes(0))), 2, code[2], (byte) PrinterHost.crc8(image));
            // Checked at one instant only: progress is expected to stop at 2/3 before the result
            // reply.
            assertFalse(recorder.got(names[1], "3/3"));
            PrinterHost.await("progress", () -> recorder.got(names[1], "2/3"));
            // The test expects result byte 0 to report true for OTA and byte 1 to report false for
            // the font package.
            replies(2, code[5], bytes(ota ? 0 : 1), names[2], ota ? "true" : "false");
        }
    }

    @Test
    public void flowControlAndABlockingStatusHoldWritesUntilCleared() throws Exception {
        byte[] density = "DENSITY 3\r\n".getBytes(StandardCharsets.US_ASCII);
        // Each row is scope, operate, the byte that holds writes and the byte that frees them: a
        // flow-control reply and a status reply.
        int[][] holds = {{6, 0x89, 0, 1}, {1, 0x81, 0x01, 0x00}};
        for (int[] hold : holds) {
            int before = printer.received().length;
            printer.reply(PrinterHost.frame(1, hold[0], hold[1], (byte) hold[2]));
            // Issued while writes are held; after settle the printer must have received nothing
            // new.
            ctpl.setPrintDensity(3).execute();
            PrinterHost.settle();
            assertEquals(before, printer.received().length);
            printer.reply(PrinterHost.frame(1, hold[0], hold[1], (byte) hold[3]));
            // The freeing reply must release the held command text exactly once, with no bytes
            // lost or repeated.
            PrinterHost.await("held command", () -> printer.received().length == before + density.length);
            assertArrayEquals(density, Arrays.copyOfRange(printer.received(), before, printer.received().length));
        }
    }

    @Test
    public void aWriteInFlightOrRefusedHoldsLaterChunksAndLosesNone() throws Exception {
        byte[] density = "DENSITY 3\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] speed = "SPEED 4\r\n".getBytes(StandardCharsets.US_ASCII);
        int before = printer.received().length;
        // The printer keeps the first write pending, so the second command is queued while a write
        // is in flight.
        printer.hold();
        ctpl.setPrintDensity(3).execute();
        PrinterHost.await("a write in flight", printer::writeInFlight);
        ctpl.setPrintSpeed(4).execute();
        PrinterHost.settle();
        assertEquals(0, printer.release());
        // Both command texts must arrive in the order they were issued, with nothing dropped or
        // doubled.
        PrinterHost.await("both commands", () -> printer.received().length == before + density.length + speed.length);
        assertArrayEquals(PrinterHost.concat(density, speed), Arrays.copyOfRange(printer.received(), before, printer.received().length));

        // The stack refuses writes for a while: the refused chunk is kept and sent once it accepts.
        int after = printer.received().length;
        // The shadow GATT now refuses writes with a busy status, so this density command must not
        // reach the printer yet.
        shadowOf(printer.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        ctpl.setPrintDensity(3).execute();
        PrinterHost.settle();
        assertEquals(after, printer.received().length);
        shadowOf(printer.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Advancing the main looper by 100 ms lets work posted there with a delay run, after which
        // the refused chunk is expected to go out and the queue to be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PrinterHost.await("refused command", () -> printer.received().length == after + density.length);
        assertTrue(PrinterHost.nothingQueued());
    }
}
