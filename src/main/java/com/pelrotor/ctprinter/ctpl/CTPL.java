/*
 * Builds a stream of printer commands in one shared byte buffer and sends it over the connection
 * that Connector holds. Each builder method appends the bytes a Protocol call returns and gives
 * back the same instance, so calls chain. Nothing leaves the buffer until execute writes it all in
 * one call and then empties it. Bitmaps are scaled onto a white canvas whose width is a multiple
 * of eight and reduced to one bit per pixel by a luminance threshold; the high-precision path also
 * deflates them, in strips of up to 80 rows. Connecting, initialization, firmware data and
 * connection details are forwarded to the Connector singleton, and the buffer belongs to the
 * process-wide instance, so every caller's commands land in it in call order.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.Application;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

import ctpl.BuildInfo;
import ctpl.ByteUtils;

public final class CTPL {
    static int num = 1;
    /**
     * Pending command bytes: builder methods append to it, execute sends it and clean resets it.
     */
    private volatile ByteArrayOutputStream baos;

    private CTPL() {
        baos = new ByteArrayOutputStream();
    }


    /**
     * Deflates the input in raw form, because the true flag leaves out the zlib header and
     * checksum, and drains the output in 1 KB chunks until the deflater reports it has finished.
     * If deflation throws, the input is returned as it was.
     */
    private byte[] convertCompress(byte[] _bytes) {
        Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        compresser.reset();
        compresser.setInput(_bytes);
        compresser.finish();
        byte[] result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(_bytes.length);
        try {
            byte[] buf = new byte[1024];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            result = bos.toByteArray();
        } catch (Exception e) {

            result = _bytes;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Releases the deflater's native memory; this runs after the try block, whether or not
        // deflation succeeded.
        compresser.end();
        return result;
    }


    public static enum Port {
        UNKNOW, SPP, BLE, WIFI, USB, COM
    }

    // Packs the bitmap into one bit per pixel, comparing each pixel's luminance with the threshold
    private byte[] convertSatur(Bitmap bitmap, int threshold, boolean reverse) {
        // Out-of-range thresholds fall back to the midpoint: 0, 255 or 300 all become 128.
        if (threshold <= 0 || threshold >= 255) {
            threshold = 128;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Integer division drops any partial byte, so callers pad the width to a multiple of 8
        // first; a width of 100 would give 12 bytes per row covering only 96 columns.
        int widthBytes = width / 8;
        byte[] retData = new byte[widthBytes * height];
        byte[] bits01 = new byte[8];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < widthBytes; col++) {
                for (int i = 0; i < 8; i++) {
                    int x = col * 8 + i;
                    int pixel = bitmap.getPixel(x, row);
                    // Weighted luminance: white 0xFFFFFF gives 255, above the threshold, so it
                    // maps to 0 when reverse is true and to 1 otherwise; black gives 0 and maps to
                    // 1 when reverse is true.
                    bits01[i] = (int) (((pixel & 0xff0000) >> 16) * 0.299 + ((pixel & 0xff00) >> 8) * 0.587 + (pixel & 0xff) * 0.114) <= threshold ? (reverse ? (byte) 1 : 0) : (reverse ? (byte) 0 : 1);
                }
                // The leftmost pixel of each group becomes the most significant bit, so dark,
                // light, light, light, light, light, light, light with reverse true packs to 128.
                retData[row * widthBytes + col] = (byte) (bits01[0] * 128 + bits01[1] * 64 + bits01[2] * 32 + bits01[3] * 16 + bits01[4] * 8 + bits01[5] * 4 + bits01[6] * 2 + bits01[7]);
            }
        }

        return retData;
    }

    /**
     * The holder class is initialized only on the first call, and the JVM's class initialization
     * makes that single construction thread-safe.
     */
    public static CTPL getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private final static CTPL instance = new CTPL();
    }

    /**
     * Grayscale from red, green and blue weighted 0.3, 0.59 and 0.11 on a 0–255 scale; the alpha
     * byte is masked out.
     */
    private int grayPixel(int argb) {
        return (int) (((argb & 0xff0000) >> 16) * 0.3f + ((argb & 0xff00) >> 8) * 0.59f + (argb & 0xff) * 0.11f);
    }

    /**
     * Appends the command Protocol.noOp builds from the x and y offset.
     */
    private CTPL setOffset(int x, int y) {
        try {
            baos.write(Protocol.noOp(x, y));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Stores a bitmap in a numbered slot: a header carrying slot, position and mark, followed by
     * the raw 1-bit pixel rows without compression.
     */
    public CTPL addBitmapOffline(int slot, int x, int y, String mark, Bitmap bitmap) {

        // A 100-pixel-wide image goes onto a white 104-pixel RGB_565 canvas; drawBitmap scales the
        // source rect to fill the whole canvas, so the image is stretched rather than edge-padded.
        if (bitmap.getWidth() % 8 != 0) {
            Bitmap bmpTemp = Bitmap.createBitmap(((bitmap.getWidth() + 7) / 8) * 8, bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmpTemp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bmpTemp.getWidth(), bmpTemp.getHeight()), null);
            bitmap = bmpTemp;
        }


        // Slots are limited to 1..10: 0 becomes 1 and 15 becomes 10.
        slot = Math.min(10, Math.max(1, slot));
        // A null or empty mark is replaced by "NULL", and longer marks are cut to their first 10
        // characters.
        if (mark == null || mark.length() == 0)
            mark = "NULL";
        if (mark.length() > 10)
            mark = mark.substring(0, 10);

        try {
            baos.write(Protocol.setTempMap(slot, x, y, mark));
            // The fixed threshold 150 with reverse true sets a bit for each pixel whose luminance
            // is 150 or less.
            baos.write(convertSatur(bitmap, 150, true));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Appends caller-built bytes unchanged and ignores null or empty arrays. Unlike the other
     * builders, a write failure here is rethrown as an unchecked exception rather than printed.
     */
    public CTPL append(byte[] ctpl) {
        if (ctpl != null && ctpl.length > 0)
            try {
                baos.write(ctpl);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        return this;
    }

    public void clean() {
        baos.reset();
    }

    /**
     * Connection handling lives in Connector; this class only forwards to it.
     */
    public void connect(Device printer) {
        Connector.getInstance().connect(printer);
    }

    public void disconnect() {
        Connector.getInstance().disconnect();
    }

    /**
     * Queues a barcode command. point, type and content go straight to Protocol, and point and
     * type are dereferenced without a null check.
     */
    public CTPL drawBarCode(Point point,
                            int wide,
                            BarCode type,
                            Paint.Align alignment,
                            Rotate rotate,
                            int height,
                            int ratio,
                            String content) {
        int barrAlign;

        // Alignment codes sent to the printer: null gives 0, LEFT 1, CENTER 2 and RIGHT 3.
        if (alignment == null)
            barrAlign = 0;
        else switch (alignment) {
                case LEFT:
                    barrAlign = 1;
                    break;
                case CENTER:
                    barrAlign = 2;
                    break;
                case RIGHT:
                    barrAlign = 3;
                    break;
                default:
                    barrAlign = 0;
                    break;
            }


        // A null rotation is sent as 0.
        int rotateInt = rotate == null ? 0 : rotate.getValue();
        try {
            baos.write(Protocol.drawBarcode(
                    point.x,
                    point.y,
                    type.getValue(),
                    height,
                    barrAlign,
                    rotateInt,
                    wide,
                    ratio,
                    content));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Same as drawBitmapSplit with reverse false.
     */
    public CTPL drawBitmap(Rect rect, Bitmap bitmap, boolean highPrecision, Integer threshold) {
        return drawBitmapSplit(rect, bitmap, highPrecision, false, threshold);
    }

    /**
     * A null threshold means 150. Without highPrecision the packed rows are sent uncompressed in
     * one drawBitmapData command; with it they are deflated, sent as one block when the height
     * fits in 80 rows, otherwise in 80-row strips, each with its own header.
     */
    public CTPL drawBitmapSplit(Rect rect, Bitmap bitmap, boolean highPrecision, boolean reverse, Integer threshold) {
        if (threshold == null)
            threshold = 150;

        // The bitmap is redrawn when its size differs from rect or rect's width is not a multiple
        // of 8: a 100x50 rect gives a 104x50 white canvas with the bitmap scaled into it.
        if (rect.width() != bitmap.getWidth() || rect.height() != bitmap.getHeight() || rect.width() % 8 != 0) {
            Bitmap bmpTemp = Bitmap.createBitmap(((rect.width() + 7) / 8) * 8, rect.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmpTemp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bmpTemp.getWidth(), bmpTemp.getHeight()), null);
            bitmap = bmpTemp;
        }
        // highPrecision doubles as the reverse flag here, so the uncompressed path packs light
        // pixels as 1 bits; the high-precision path below repacks with reverse true.
        byte[] bDraw = convertSatur(bitmap, threshold, highPrecision);
        if (highPrecision) {
            Bitmap tmpMap = null;

            // Rows are counted in groups of 8 and ten groups make one strip. For height 200: line
            // = 25, packNum = 34 / 10 = 3, and the strips are 80, 80 and 40 rows. For height 80:
            // line = 10 and packNum = 1. For height 81: packNum = 2.
            int line = (bitmap.getHeight() + 7) / 8;
            int packNum = Math.max((line + 9) / 10, 1);
            int maxHeight = 0;

            // A single strip goes out as one compressed block, and its header uses rect's full
            // height.
            if (packNum == 1) {
                bDraw = convertSatur(bitmap, threshold, true);
                bDraw = convertCompress(bDraw);

                // Each block is its header immediately followed by the deflated data, whose length
                // the header states.
                try {
                    baos.write(ByteUtils.concat(Protocol.drawBitmap(rect.left, rect.top, rect.width(), rect.height(), bDraw.length, reverse), bDraw));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return this;
            }

            // Send the image in strips of at most 80 rows, each compressed on its own
            for (int packIndex = 0; packIndex < packNum; packIndex++) {
                // Frees the previous strip's bitmap before the next one is cut.
                if (tmpMap != null && !tmpMap.isRecycled())
                    tmpMap.recycle();

                // Each strip is 80 rows except the last, which takes what is left (40 in the
                // 200-row example).
                int tmpH = Math.min(80, bitmap.getHeight() - maxHeight);
                tmpMap = Bitmap.createBitmap(bitmap, 0, maxHeight, bitmap.getWidth(), tmpH, null, false);

                byte[] tmpData = convertSatur(tmpMap, threshold, true);

                tmpData = convertCompress(tmpData);


                // The strip header places the strip at rect.top plus the rows already sent, so the
                // strips stack without gaps; maxHeight must be advanced only after this line.
                byte[] headData = Protocol.drawBitmap(rect.left, rect.top + maxHeight, rect.width(), tmpH, tmpData.length, reverse);
                maxHeight += tmpH;


                try {
                    baos.write(ByteUtils.concat(headData, tmpData));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            try {
                baos.write(Protocol.drawBitmapData(rect.left, rect.top, rect.width(), rect.height(), bDraw));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return this;
    }

    /**
     * A solid bar of the given width and height whose top-left corner is at point.
     */
    public CTPL drawLine(Point point, int width, int height) {
        try {
            baos.write(Protocol.drawBarSimple(
                    point.x,
                    point.y,
                    width,
                    height));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * level and model are turned into their numeric values, and the rest passes through unchanged.
     */
    public CTPL drawQRCode(Point point,
                           QRLevel level,
                           int size,
                           QREncodeMode model,
                           String content) {
        try {
            baos.write(Protocol.drawQrCode(point.x,
                    point.y,
                    level.getValue(),
                    size,
                    model.getValue(),
                    content));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Filled rectangles are sent as position plus width and height; outlines are sent as corner
     * coordinates (left, top, right, bottom) plus the line thickness size.
     */
    public CTPL drawRect(Rect rect, boolean fill, int size) {
        try {
            if (fill)
                baos.write(Protocol.drawBar(
                        rect.left, rect.top, rect.width(), rect.height()
                ));
            else
                baos.write(Protocol.drawBox(
                        rect.left, rect.top, rect.right, rect.bottom, size
                ));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The font name is fixed to "TSS24.BF2"; h and v and the content pass through unchanged.
     */
    public CTPL drawText(Point point,
                         Rotate rotate,
                         int h,
                         int v,
                         String content) {
        // Falls back to 0 degrees when rotate is null.
        int rotateInt = Rotate.Degree0.getValue();
        try {
            if (rotate != null)
                rotateInt = rotate.getValue();
            baos.write(Protocol.drawText(point.x, point.y, "TSS24.BF2", rotateInt, h, v, 0, content));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Sends the whole buffer in one write and then empties it. With no connection the method
     * returns and the commands stay queued for a later execute.
     */
    public void execute() {

        if (!Connector.getInstance().isConnected()) {
            return;
        }

        if (baos == null)
            return;
        try {
            baos.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // An empty buffer sends nothing.
        if (baos.size() <= 0)
            return;
        byte[] data = baos.toByteArray();
        // The buffer is cleared only after writeData returns; if that call throws, clean is not
        // reached and the commands remain.
        Connector.getInstance().writeData(data);
        clean();
    }

    public String getConnectedBLEMac() {
        return Connector.getInstance().getConnectedAddress();
    }

    public String getConnectedBLEName() {
        return Connector.getInstance().getConnectedName();
    }

    public String getSdkVersion() {
        return BuildInfo.VERSION_NAME;
    }

    /**
     * Passes the application context and callback to Connector; saveLog later reads that context.
     */
    public void init(Application context, RespCallback callback) {
        Connector.getInstance().init(context, callback);
    }

    public boolean isConnected() {
        return Connector.getInstance().isConnected();
    }

    /**
     * The first argument is always 1; count is passed as given.
     */
    public CTPL print(int count) {
        try {
            baos.write(Protocol.print(1, count));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The query methods only append a request to the buffer, and it goes out with everything else
     * on the next execute.
     */
    public CTPL queryAutoShutdown() {
        try {
            baos.write(Protocol.queryAutoShutdown());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryBattery() {
        try {
            baos.write(Protocol.queryBattery());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryBinaryInfo() {
        try {
            baos.write(Protocol.queryBinaryInfo());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryCompressPrint() {
        try {
            baos.write(Protocol.queryCompressPrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryDensity() {
        try {
            baos.write(Protocol.queryDensity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * This method writes the system-status query.
     */
    public CTPL queryDisplayInfo() {
        try {
            baos.write(Protocol.querySystemStatus());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * This method writes the print-settings query.
     */
    public CTPL queryFirmwareInfo() {
        try {
            baos.write(Protocol.queryPrintSettings());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryHardwareConfig() {
        try {
            baos.write(Protocol.queryHardwareConfig());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryHardwareModel() {
        try {
            baos.write(Protocol.queryHardwareModel());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryHardwareVersion() {
        try {
            baos.write(Protocol.queryHardwareVersion());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryMemoryPrint() {
        try {
            baos.write(Protocol.queryMemoryPrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryPaperType() {
        try {
            baos.write(Protocol.queryPaperType());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryPrintMode() {
        try {
            baos.write(Protocol.queryPrintMode());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryPrintState() {
        try {
            baos.write(Protocol.queryPrintState());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL querySpeed() {
        try {
            baos.write(Protocol.querySpeed());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL queryVidAndPid() {
        try {
            baos.write(Protocol.queryVidAndPid());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Null or empty data is ignored. The data bypasses the command buffer and is handed straight
     * to Connector.
     */
    public void requestOTA(byte[] data) {
        if (data == null || data.length <= 0)
            return;

        Connector.getInstance().setOtaData(data);

    }


    public void requestOTAFont(byte[] data) {
        if (data == null || data.length <= 0)
            return;

        Connector.getInstance().setFontData(data);

    }

    /**
     * Returns nothing, so it cannot be chained, but the command still waits in the buffer until
     * execute.
     */
    public void resetFirmware() {
        try {
            baos.write(Protocol.resetFirmware());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the bytes to a file in the external cache directory of the context given to init;
     * errors are printed and not rethrown.
     */
    void saveLog(String fileName, byte[] data) {
        File logFile = new File(Connector.getInstance().context.getExternalCacheDir(), fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(logFile, true);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }

    public CTPL selfTest() {
        try {
            baos.write(Protocol.selfTest());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setAutoShutdown(int interval) {
        try {
            // The interval is limited to 0..60: 90 becomes 60 and -5 becomes 0.
            baos.write(Protocol.setAutoShutdown(Math.max(0, Math.min(60, interval))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Sets a static flag on Connector rather than any Device's own backpressure field, so it is
     * not tied to one device.
     */
    public void setBackpressure(boolean backpressure) {
        Connector.writeInProgress = backpressure;
    }

    public CTPL setFormFeed() {
        try {
            baos.write(Protocol.formFeed());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setMemoryPrint(boolean open) {
        try {
            baos.write(Protocol.setMemoryPrint(open));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Both arguments are dereferenced, so neither may be null.
     */
    public CTPL setOrientation(Direction orientation, Mirror mirror) {
        try {

            baos.write(Protocol.setDirection(orientation.getValue(), mirror.getValue()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setPaperType(PaperType type) {
        try {
            baos.write(Protocol.setPaperType(type));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setPrintDensity(int density) {
        try {
            baos.write(Protocol.setDensity(density));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setPrintMode(PrintMode mode) {
        try {
            baos.write(Protocol.setPrintMode(mode));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setPrintSpeed(int speed) {
        try {
            baos.write(Protocol.setSpeed(speed));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Sends the region as its left/top corner plus width and height.
     */
    public CTPL setReverse(Rect rect) {
        try {
            baos.write(Protocol.drawReverse(rect.left, rect.top, rect.width(), rect.height()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setShift(int x, int y) {
        try {
            baos.write(Protocol.setShift(x, y));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * An empty command is always written before the size command.
     */
    public CTPL setSize(int width, int height) {
        try {

            baos.write(Protocol.emptyCommand());
            baos.write(Protocol.setSize(width, height));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public CTPL setVidAndPid(int vid, int pid) {
        try {
            baos.write(Protocol.setVidAndPid(vid, pid));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }
}
