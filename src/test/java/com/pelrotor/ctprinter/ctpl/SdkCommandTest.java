/*
 * Tests that pin the exact bytes CTPL's builder calls leave in its private buffer, which take()
 * reads and resets through reflection. Text commands are compared as GBK strings ending in CR LF;
 * bitmaps are checked by their header fields and by inflating the raw-deflate payload back into
 * packed rows; binary setting frames are rebuilt with PrinterHost.frame and walked in order, the
 * sequence byte carried from one frame to the next. setUp cleans the shared singleton so every
 * test starts from an empty buffer.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.Direction;
import com.pelrotor.ctprinter.ctpl.param.Mirror;
import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.Inflater;

/** The exact bytes that CTPL's drawing and setting calls put in its buffer. */
@RunWith(RobolectricTestRunner.class)
public class SdkCommandTest {
    /**
     * The expected text is encoded with GBK so the Chinese characters passed to drawText compare
     * byte for byte.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * CTPL is a singleton, so its buffer outlives each test; that is why setUp calls clean.
     */
    private final CTPL ctpl = CTPL.getInstance();

    @Before
    public void setUp() {
        ctpl.clean();
    }

    /** Takes what the buffer holds and empties it. */
    static byte[] take() throws Exception {
        // Reads the private field named "baos"; if the field is renamed this throws
        // NoSuchFieldException. Resetting after the copy means each assertion sees only what was
        // added since the previous take.
        Field field = CTPL.class.getDeclaredField("baos");
        field.setAccessible(true);
        ByteArrayOutputStream buffer = (ByteArrayOutputStream) field.get(CTPL.getInstance());
        byte[] bytes = buffer.toByteArray();
        buffer.reset();
        return bytes;
    }

    private static String text() throws Exception {
        return new String(take(), GBK);
    }

    /** A picture whose left half (width / 2 columns) is black and right half white. */
    private static Bitmap halves(int width, int height) {
        // With width 6 the black rectangle ends at x = 3.0, so columns 0 to 2 are black and 3 to 5
        // white.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width / 2f, height, black);
        return bitmap;
    }

    /**
     * Cycles the row pattern: repeat(2, 0xFF, 0x00) gives FF 00 FF 00.
     */
    private static byte[] repeat(int times, int... row) {
        byte[] bytes = new byte[times * row.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) row[i % row.length];
        return bytes;
    }

    /**
     * Inflater(true) expects raw deflate with no zlib header; the buffer is one byte larger than
     * expected so an overlong result shows up as a length mismatch instead of being cut off at
     * exactly size.
     */
    private static byte[] inflate(byte[] data, int size) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        byte[] out = new byte[size + 1];
        int length = inflater.inflate(out);
        inflater.end();
        return Arrays.copyOf(out, length);
    }

    @Test
    public void drawingCallsBuildTheirTextCommands() throws Exception {
        ctpl.drawText(new Point(10, 20), Rotate.Degree90, 2, 3, "批次A");
        // A null rotation comes out as 0; the font name and the trailing 0 field are the same for
        // every call.
        ctpl.drawText(new Point(1, 2), null, 1, 1, "x");
        assertArrayEquals(("TEXT 10,20,\"TSS24.BF2\",90,2,3,0,\"批次A\"\r\n"
                + "TEXT 1,2,\"TSS24.BF2\",0,1,1,0,\"x\"\r\n").getBytes(GBK), take());
        ctpl.drawQRCode(new Point(5, 6), QRLevel.ECC_H, 4, QREncodeMode.AUTO, "q");
        assertEquals("QRCODE 5,6,H,4,A,0,\"q\"\r\n", text());
        // The alignment's index becomes the fifth field: null 0, LEFT 1, CENTER 2, RIGHT 3; the
        // first run also passes a null rotation, expected as 0.
        Paint.Align[] alignments = {null, Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT};
        for (int i = 0; i < alignments.length; i++) {
            ctpl.drawBarCode(new Point(1, 2), 3, BarCode.CODE128, alignments[i], i == 0 ? null : Rotate.Degree180, 50, 2, "123");
            assertEquals("BARCODE 1,2,\"128\",50," + i + "," + (i == 0 ? 0 : 180) + ",3,2,\"123\"\r\n", text());
        }
        // A filled rect becomes BAR with width and height, Rect(10,20,110,70) giving 100,50; an
        // unfilled one becomes BOX with both corners and the thickness; setReverse also uses width
        // and height, Rect(1,2,11,22) giving 1,2,10,20.
        ctpl.drawLine(new Point(1, 2), 30, 4).drawRect(new Rect(10, 20, 110, 70), true, 3)
                .drawRect(new Rect(10, 20, 110, 70), false, 3).setReverse(new Rect(1, 2, 11, 22));
        assertEquals("BAR 1,2,30,4\r\nBAR 10,20,100,50\r\nBOX 10,20,110,70,3\r\nREVERSE 1,2,10,20\r\n", text());
        // Null and empty arrays add nothing, so only the two bytes remain.
        ctpl.append(null).append(new byte[0]).append(new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, take());
        ctpl.drawLine(new Point(1, 2), 3, 4);
        ctpl.clean();
        assertEquals(0, take().length);
    }

    @Test
    public void offlineBitmapClampsSlotAndMark() throws Exception {
        // Width 6 is stretched to 8; the stored bits have dark pixels as 1.
        ctpl.addBitmapOffline(0, 5, 6, null, halves(6, 1));
        // Slot 0 is raised to 1 and a null name is written as "NULL"; three dark columns of six
        // stretched to eight become four, so the row is 0xF0.
        assertArrayEquals(PrinterHost.concat("TEMPMAP 1,5,6\"NULL\",".getBytes(GBK), new byte[]{(byte) 0xF0}), take());
        ctpl.addBitmapOffline(15, 5, 6, "ABCDEFGHIJKL", halves(8, 1));
        // Slot 15 is lowered to 10 and the name is cut to its first ten characters.
        assertArrayEquals(PrinterHost.concat("TEMPMAP 10,5,6\"ABCDEFGHIJ\",".getBytes(GBK), new byte[]{(byte) 0xF0}), take());
    }

    @Test
    public void bitmapsGoRawOrDeflatedInStripsOf80Rows() throws Exception {
        // Uncompressed: dark pixels are 0 bits.
        ctpl.drawBitmap(new Rect(0, 0, 8, 2), halves(8, 2), false, null);
        // Header fields are x, y, width in bytes, height in rows and mode; each 8-pixel row is one
        // byte, black half as 0 bits, giving 0x0F per row.
        assertArrayEquals(PrinterHost.concat("BITMAP 0,0,1,2,1,".getBytes(GBK), new byte[]{0x0F, 0x0F}), take());

        // High precision, up to 80 rows: one deflated command whose rows have dark pixels as 1.
        ctpl.drawBitmap(new Rect(3, 4, 19, 12), halves(16, 8), true, null);
        byte[] single = take();
        // Only the first 20 bytes are decoded as text, enough to hold the header, since the binary
        // payload follows.
        String head = new String(single, 0, 20, GBK);
        String prefix = "BITMAP 3,4,2,8,3,";
        assertEquals(prefix, head.substring(0, prefix.length()));
        int comma = head.indexOf(',', prefix.length());
        int length = Integer.parseInt(head.substring(prefix.length(), comma));
        // The length field must account for every byte after the header's comma, with nothing left
        // over.
        assertEquals(comma + 1 + length, single.length);
        assertArrayEquals(repeat(8, 0xFF, 0x00), inflate(Arrays.copyOfRange(single, comma + 1, single.length), 16));

        // 200 rows: strips of 80, 80 and 40 rows, each placed below the one before.
        ctpl.drawBitmap(new Rect(0, 10, 16, 210), halves(16, 200), true, null);
        byte[] strips = take();
        int at = 0;
        // Each strip's y is the previous y plus its rows: 10, then 10 + 80 = 90, then 90 + 80 =
        // 170, with 200 - 160 = 40 rows left for the last.
        int[][] expected = {{10, 80}, {90, 80}, {170, 40}};
        for (int[] strip : expected) {
            // Decodes at most 30 bytes for the header so the read never runs past the array's end.
            String stripHead = new String(strips, at, Math.min(30, strips.length - at), GBK);
            String stripPrefix = "BITMAP 0," + strip[0] + ",2," + strip[1] + ",3,";
            assertEquals(stripPrefix, stripHead.substring(0, stripPrefix.length()));
            int end = stripHead.indexOf(',', stripPrefix.length());
            int size = Integer.parseInt(stripHead.substring(stripPrefix.length(), end));
            // Moves past the header to the start of this strip's compressed payload.
            at += end + 1;
            assertArrayEquals(repeat(strip[1], 0xFF, 0x00), inflate(Arrays.copyOfRange(strips, at, at + size), 2 * strip[1]));
            at += size;
        }
        // Nothing may follow the third strip.
        assertEquals(strips.length, at);
    }

    @Test
    public void settingsBuildTextCommandsAndFrames() throws Exception {
        // A negative shift is written with its sign, as "-2".
        ctpl.setPrintDensity(8).setPrintSpeed(4).setOrientation(Direction.Backward, Mirror.Mirrored)
                .setShift(3, -2).setFormFeed().selfTest();
        assertEquals("DENSITY 8\r\nSPEED 4\r\nDIRECTION 1,1\r\nSHIFT 3,-2\r\nFORMFEED\r\nSELFTEST\r\n", text());

        // Each setter runs while the array is built, in row order; the int array holds the two
        // code bytes and then the data bytes. The expected data shows the shutdown value limited
        // to 0 to 60 (90 gives 60, -5 gives 0) and the USB ids split high byte first. The null row
        // stands for resetFirmware, called after the array, which carries no data.
        Object[][] frames = {
                {ctpl.setPaperType(PaperType.BlackMark), new int[]{5, 17, 2}},
                {ctpl.setPrintMode(PrintMode.LabelContinuous), new int[]{5, 52, 2}},
                {ctpl.setMemoryPrint(true), new int[]{5, 7, 1}},
                {ctpl.setMemoryPrint(false), new int[]{5, 7, 0}},
                {ctpl.setAutoShutdown(90), new int[]{5, 18, 60}},
                {ctpl.setAutoShutdown(-5), new int[]{5, 18, 0}},
                {ctpl.setVidAndPid(0x1FC9, 0x2016), new int[]{6, 8, 0x1F, 0xC9, 0x20, 0x16}},
                {null, new int[]{5, 49}},
        };
        ctpl.resetFirmware();
        byte[] all = take();
        int at = 0;
        // Byte 0 is the leading 0xDD, so byte 1 is the first frame's sequence; later frames are
        // expected to count on from it.
        byte sequence = all[1];
        for (Object[] row : frames) {
            int[] code = (int[]) row[1];
            byte[] data = new byte[code.length - 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) code[i + 2];
            byte[] expected = PrinterHost.frame(sequence, code[0], code[1], data);
            assertArrayEquals(expected, Arrays.copyOfRange(all, at, at + expected.length));
            at += expected.length;
            // The expected sequence wraps from 126 back to 0.
            sequence = (byte) (sequence == 126 ? 0 : sequence + 1);
        }
        // No bytes may follow the last frame.
        assertEquals(all.length, at);
    }
}
