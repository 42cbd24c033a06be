/*
 * Builds printer commands in two forms and parses the printer's replies. Text commands are a
 * keyword, comma-separated arguments and a CR LF line end, encoded as GBK bytes. Binary commands
 * go through buildPacket, which stamps the shared sequence counter, and then buildFrame, which
 * wraps a two-byte code from the PrinterConfig tables in a marked, length-prefixed, CRC-8 frame.
 * Incoming bytes are split into DeviceResponse frames by parseBuffer (from a ByteBuffer that keeps
 * unparsed tail bytes between calls) or by parseFrames (from one whole array). parseStatus then
 * turns a single response into name/value strings chosen by its funcScope and funcOperate bytes.
 */
package com.pelrotor.ctprinter.ctpl;

import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import ctpl.ByteUtils;

/**
 * Holds only static builders and parsers, and the one static sequence byte that every binary frame
 * shares.
 */
public final class Protocol {
    /**
     * Encodes the text commands and decodes some strings in parseStatus.
     */
    public static final Charset CHARSET = Charset.forName("GBK");
    /**
     * Holds the sequence byte of the last frame built; buildPacket advances it before each frame,
     * so the first frame carries 1.
     */
    static byte sequence = 0;

    /**
     * Each zero-length query sends only its command code: buildPacket with null data and
     * zeroLength true gives an 8-byte frame whose length field is 0.
     */
    static byte[] queryBinaryInfo() {
        return buildPacket(PrinterConfig.STATUS_CODES[13], null, true);
    }

    /**
     * Text commands are plain concatenation, so setShift(10, -5) yields "SHIFT 10,-5\r\n" with no
     * range checks on the numbers.
     */
    static byte[] setShift(int x, int y) {
        return ("SHIFT " + x + "," + y + "\r\n").getBytes(CHARSET);
    }

    static byte[] queryAutoShutdown() {
        return buildPacket(PrinterConfig.STATUS_CODES[7], null, true);
    }

    static byte[] setDensity(int density) {
        return ("DENSITY " + density + "\r\n").getBytes(CHARSET);
    }

    /**
     * Ignores both arguments and always returns a zero-length array.
     */
    static byte[] noOp(int first, int second) {
        return new byte[0];
    }

    static byte[] drawBar(int x, int y, int width, int height) {
        return ("BAR " + x + "," + y + "," + width + "," + height + "\r\n").getBytes(CHARSET);
    }

    static byte[] formFeed() {
        return "FORMFEED\r\n".getBytes(CHARSET);
    }

    static byte[] queryCompressPrint() {
        return buildPacket(PrinterConfig.STATUS_CODES[2], null, true);
    }

    /**
     * The unit is appended to each number, so setSize(40, 30) yields "SIZE 40 mm,30 mm\r\n".
     */
    static byte[] setSize(int width, int height) {
        return ("SIZE " + width + " mm," + height + " mm\r\n").getBytes(CHARSET);
    }

    static byte[] queryVidAndPid() {
        return buildPacket(PrinterConfig.STATUS_CODES[14], null, true);
    }

    static byte[] querySystemStatus() {
        return buildPacket(PrinterConfig.STATUS_CODES[12], null, true);
    }

    /**
     * Unlike the zero-length queries, this one sends two data bytes: the first and the last id in
     * DEVICE_INFO_KEYS, which request the whole field range. parseStatus reads the same pair back
     * from the first two payload bytes of the reply.
     */
    static byte[] queryHardwareConfig() {
        byte[] command = PrinterConfig.STATUS_CODES[0];
        byte[] keys = PrinterConfig.DEVICE_INFO_KEYS;
        return buildPacket(command, new byte[]{keys[0], keys[keys.length - 1]}, false);
    }

    static byte[] queryPaperType() {
        return buildPacket(PrinterConfig.STATUS_CODES[3], null, true);
    }

    static byte[] queryPrintState() {
        // Unlike the other queries, this one takes its code from PARAM_CODES rather than
        // STATUS_CODES.
        return buildPacket(PrinterConfig.PARAM_CODES[4], null, true);
    }

    static byte[] querySpeed() {
        return buildPacket(PrinterConfig.STATUS_CODES[6], null, true);
    }

    static byte[] queryHardwareModel() {
        return buildPacket(PrinterConfig.STATUS_CODES[1], null, true);
    }

    static byte[] queryDensity() {
        return buildPacket(PrinterConfig.STATUS_CODES[5], null, true);
    }

    /**
     * Each id is split big-endian into its low 16 bits, so vid 0x1234 becomes 0x12, 0x34 and any
     * higher bits are dropped.
     */
    static byte[] setVidAndPid(int vid, int pid) {
        return buildPacket(PrinterConfig.STATUS_CODES[14], new byte[]{(byte) (vid >> 8), (byte) vid, (byte) (pid >> 8), (byte) pid}, false);
    }

    static byte[] queryMemoryPrint() {
        return buildPacket(PrinterConfig.STATUS_CODES[4], null, true);
    }

    static byte[] queryPrintMode() {
        return buildPacket(PrinterConfig.STATUS_CODES[10], null, true);
    }

    static byte[] queryHardwareVersion() {
        return buildPacket(PrinterConfig.STATUS_CODES[8], null, true);
    }

    static byte[] queryBattery() {
        return buildPacket(PrinterConfig.STATUS_CODES[9], null, true);
    }

    static byte[] setSpeed(int speed) {
        return ("SPEED " + speed + "\r\n").getBytes(CHARSET);
    }

    static byte[] setDirection(int direction, int mirror) {
        return ("DIRECTION " + direction + "," + mirror + "\r\n").getBytes(CHARSET);
    }

    static byte[] drawReverse(int x, int y, int width, int height) {
        return ("REVERSE " + x + "," + y + "," + width + "," + height + "\r\n").getBytes(CHARSET);
    }

    static byte[] resetFirmware() {
        return buildPacket(PrinterConfig.FUNCTION_CODES[4], null, true);
    }

    static byte[] queryPrintSettings() {
        return buildPacket(PrinterConfig.STATUS_CODES[11], null, true);
    }

    static byte[] selfTest() {
        return "SELFTEST\r\n".getBytes(CHARSET);
    }

    static byte[] emptyCommand() {
        return "".getBytes(CHARSET);
    }

    /**
     * The minutes are cast to a single byte, so values above 255 wrap; 300 is sent as 44.
     */
    static byte[] setAutoShutdown(int minutes) {
        return buildPacket(PrinterConfig.FUNCTION_CODES[3], new byte[]{(byte) minutes}, false);
    }

    static byte[] print(int sets, int copies) {
        return ("PRINT " + sets + "," + copies + "\r\n").getBytes();
    }

    /**
     * Delegates to drawBar and yields exactly the same bytes.
     */
    static byte[] drawBarSimple(int x, int y, int w, int h) {
        return drawBar(x, y, w, h);
    }

    /**
     * The last argument, th, becomes the fifth comma field after the four box coordinates.
     */
    static byte[] drawBox(int x, int y, int w, int h, int th) {
        return ("BOX " + x + "," + y + "," + w + "," + h + "," + th + "\r\n").getBytes(CHARSET);
    }

    static byte[] drawBitmap(int x, int y, int w, int h, int mode, boolean flag) {
        // Rounds the pixel width up to whole bytes, so w = 13 gives (13 + 7) / 8 = 2 bytes per
        // row.
        int byteWidth = (w + 7) / 8;
        // The flag picks 4 or 3 as the fifth field and mode fills the sixth. The header ends with
        // a comma and no line end, so the pixel bytes are expected to follow it directly.
        return new StringBuilder("BITMAP ").append(x).append(",").append(y).append(",").
                append(byteWidth).append(",").append(h).
                append(flag ? ",4," : ",3,").append(mode)
                .append(",").toString().
                getBytes(CHARSET);
    }

    /**
     * Uses the same byte-width rounding as drawBitmap with a fixed fifth field of 1 and appends
     * the bitmap bytes as given; their count is not checked against byteWidth times h.
     */
    static byte[] drawBitmapData(int x, int y, int w, int h, byte[] bitmap) {
        int byteWidth = (w + 7) / 8;
        String header = "BITMAP " + x + "," + y + "," + byteWidth + "," + h + ",1,";
        byte[] headerBytes = header.getBytes(CHARSET);
        return ByteUtils.concat(headerBytes, bitmap);
    }

    static byte[] setTempMap(int x, int y, int value, String data) {
        return ("TEMPMAP " + x + "," + y + "," + value + "\"" + data + "\",").getBytes(CHARSET);
    }

    /**
     * The type and the content are wrapped in double quotes, while the numeric fields are written
     * bare.
     */
    static byte[] drawBarcode(int x, int y, String type, int height, int readable, int rotation, int narrow, int wide, String content) {
        return ("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + readable + "," + rotation + "," + narrow + "," + wide + ",\"" + content + "\"\r\n").getBytes(CHARSET);
    }

    static byte[] drawText(int x, int y, String font, int rotation, int xScale, int yScale, int alignment, String content) {
        return ("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xScale + "," + yScale + "," + alignment + ",\"" + content + "\"\r\n").getBytes(CHARSET);
    }

    /**
     * The ECC level and the mode are written unquoted, the field after mode is fixed at 0, and
     * only the content is quoted.
     */
    static byte[] drawQrCode(int x, int y, String eccLevel, int cellWidth, String mode, String content) {
        return ("QRCODE " + x + "," + y + "," + eccLevel + "," + cellWidth + "," + mode + ",0,\"" + content + "\"\r\n").getBytes(CHARSET);
    }

    static byte[] setPaperType(PaperType paperType) {
        // Sends the enum's getValue as one data byte, keeping only its low 8 bits.
        return buildPacket(PrinterConfig.FUNCTION_CODES[1], new byte[]{(byte) paperType.getValue()}, false);
    }

    static byte[] setPrintMode(PrintMode printMode) {
        return buildPacket(PrinterConfig.FUNCTION_CODES[0], new byte[]{(byte) printMode.getValue()}, false);
    }

    static byte[] setMemoryPrint(boolean enabled) {
        // Encodes true as 1 and false as 0 in a single data byte.
        return buildPacket(PrinterConfig.FUNCTION_CODES[2], new byte[]{(byte) (enabled ? 1 : 0)}, false);
    }

    /**
     * Expects the buffer in write mode, with position just past the received bytes. flip makes
     * those bytes readable and mark records position 0, so a later reset can fall back there if no
     * frame moved the mark.
     */
    static ArrayList<DeviceResponse> parseBuffer(ByteBuffer byteBuffer) {
        ((Buffer) byteBuffer).flip();
        ((Buffer) byteBuffer).mark();
        int limit = byteBuffer.limit();
        // After flip the limit never exceeds the capacity, so size equals the number of bytes
        // received.
        int size = Math.min(limit, byteBuffer.capacity());
        byte[] bytes = new byte[size];
        byteBuffer.get(bytes);
        int last = size - 1;
        ArrayList<DeviceResponse> arrayList = null;
        int frameEnd = -1;
        // Scans for the -35 marker, which buildFrame writes as 0xDD. A byte that does not start a
        // whole frame is skipped one at a time, which lets the scan recover from garbage between
        // frames.
        for (int start = 0; start < size; start++) {
            if (bytes[start] == -35) {
                if (start + 1 > last) {
                    break;
                }
                byte command = bytes[start + 1];
                if (start + 2 > last) {
                    break;
                }
                byte kind = bytes[start + 2];
                if (start + 3 > last) {
                    break;
                }
                byte subCode = bytes[start + 3];
                // Bytes 4 and 5 after the marker hold the big-endian data length, so both must be
                // present before it is read.
                if (start + 4 > last || start + 5 > last) {
                    break;
                }
                int dataLength = ((bytes[start + 4] & 255) << 8) + (bytes[start + 5] & 255);
                // The end marker sits at start + 7 + dataLength and must lie within the array. A
                // frame with 2 data bytes at start 0 needs bytes 0 to 9, so at least 10 bytes, or
                // the scan stops and leaves the rest for later.
                if (start + 5 + dataLength + 2 > last) {
                    break;
                }
                int dataStart = start + 6;
                int checksumIndex = dataStart + dataLength;
                byte[] data = Arrays.copyOfRange(bytes, dataStart, checksumIndex);
                byte checksum = bytes[checksumIndex];
                // frameEnd is assigned before the end marker is checked, so a candidate whose end
                // byte is wrong still sets it and affects the buffer handling after the loop.
                frameEnd = checksumIndex + 1;
                // A frame is accepted only when the byte after the checksum is the marker. The
                // checksum is stored as read and not compared.
                if (bytes[frameEnd] == -35) {
                    int next = checksumIndex + 2;
                    // Moves the mark to the first byte after the accepted frame, so reset returns
                    // to the unparsed tail. When the frame ends at the last byte, the mark stays
                    // where it was.
                    if (next <= last) {
                        ((Buffer) byteBuffer).position(next);
                        ((Buffer) byteBuffer).mark();
                    }
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                    DeviceResponse packet = new DeviceResponse();
                    packet.serialNum = command;
                    packet.funcScope = kind;
                    packet.funcOperate = subCode;
                    packet.contentSize = dataLength;
                    packet.content = data;
                    packet.crc = checksum;
                    // valid is true only for scope 1 with operation -127, the status reply that
                    // parseStatus decodes under kind 1.
                    packet.valid = kind == 1 && subCode == -127;
                    arrayList.add(packet);
                    // The loop's increment then moves the scan one past the end marker, so a
                    // closing marker is never reused as the next frame's start.
                    start = frameEnd;
                }
            }
        }
        // There are three outcomes. With no candidate, position goes to the old limit and the
        // limit back to capacity, keeping all bytes for more data to be appended. When the last
        // candidate ended on the final byte, position returns to 0 and everything is dropped.
        if (frameEnd == -1) {
            ((Buffer) byteBuffer).position(limit);
        } else if (frameEnd == last) {
            ((Buffer) byteBuffer).position(0);
        } else {
            // keep the unread tail for the next call
            ((Buffer) byteBuffer).reset();
            ((Buffer) byteBuffer).limit(limit);
            byteBuffer.compact();
            return arrayList;
        }
        ((Buffer) byteBuffer).limit(byteBuffer.capacity());
        ((Buffer) byteBuffer).mark();
        // Returns null, not an empty list, when no frame was accepted.
        return arrayList;
    }

    /**
     * Uses the same frame scan as parseBuffer on a complete array, but returns an empty list for
     * null or empty input. It stops at the first truncated frame and drops the bytes after it,
     * since nothing is carried over.
     */
    static ArrayList<DeviceResponse> parseFrames(byte[] bytes) {
        ArrayList<DeviceResponse> arrayList = new ArrayList<>();
        if (bytes != null && bytes.length != 0) {
            int last = bytes.length - 1;
            for (int start = 0; start < bytes.length; start++) {
                if (bytes[start] == -35) {
                    if (start + 1 > last) {
                        return arrayList;
                    }
                    byte command = bytes[start + 1];
                    if (start + 2 > last) {
                        return arrayList;
                    }
                    byte kind = bytes[start + 2];
                    if (start + 3 > last) {
                        return arrayList;
                    }
                    byte subCode = bytes[start + 3];
                    if (start + 4 > last || start + 5 > last) {
                        return arrayList;
                    }
                    int dataLength = ((bytes[start + 4] & 255) << 8) + (bytes[start + 5] & 255);
                    if (start + 5 + dataLength + 2 > last) {
                        return arrayList;
                    }
                    int dataStart = start + 6;
                    int checksumIndex = dataStart + dataLength;
                    byte[] data = Arrays.copyOfRange(bytes, dataStart, checksumIndex);
                    byte checksum = bytes[checksumIndex];
                    int frameEnd = checksumIndex + 1;
                    if (bytes[frameEnd] == -35) {
                        DeviceResponse packet = new DeviceResponse();
                        packet.serialNum = command;
                        packet.funcScope = kind;
                        packet.funcOperate = subCode;
                        packet.contentSize = dataLength;
                        packet.content = data;
                        packet.crc = checksum;
                        packet.valid = kind == 1 && subCode == -127;
                        arrayList.add(packet);
                        start = frameEnd;
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns an empty map when the payload is missing or its length differs from contentSize, and
     * also for any scope, operation or length combination it does not handle. Keys are added in
     * payload order, which the LinkedHashMap keeps.
     */
    protected static LinkedHashMap<String, String> parseStatus(DeviceResponse packet) {
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        byte[] payload = packet.content;
        if (payload == null || payload.length != packet.contentSize) {
            return linkedHashMap;
        }
        int length = packet.contentSize;
        byte kind = packet.funcScope;
        byte subCode = packet.funcOperate;
        if (kind == 1) {
            if (subCode != -127) {
                return linkedHashMap;
            }
            // Accepts the short 1-byte status and the 6-byte form that also carries a print
            // serial.
            if (length != 1 && length != 6) {
                return linkedHashMap;
            }
            // Bits 2 and 5 are inverted: a set bit means paper not ready and device busy. Bits 0,
            // 4 and 7 read directly as cover open, paused and overheated.
            linkedHashMap.put("DeviceCover", (payload[0] & 1) == 1 ? "Open" : "Close");
            linkedHashMap.put("PaperReady", (payload[0] & 4) == 4 ? "false" : "true");
            linkedHashMap.put("DevicePause", (payload[0] & 16) == 16 ? "true" : "false");
            linkedHashMap.put("DeviceIdle", (payload[0] & 32) == 32 ? "false" : "true");
            linkedHashMap.put("DeviceOverHeat", (payload[0] & 128) == 128 ? "true" : "false");
            if (length == 6) {
                // Reads bytes 4 and 5 big-endian and subtracts 32768, so only values with the top
                // bit set are reported. 0x80 0x05 gives 5, while 0x00 0x05 gives a negative number
                // and adds no entry.
                int serial = ((payload[4] & 255) << 8) + (payload[5] & 255) - 32768;
                if (serial >= 0) {
                    linkedHashMap.put("PrintSerial", "" + serial);
                }
            }
            return linkedHashMap;
        }
        if (kind == 4) {
            if (subCode != -126 || length != 48) {
                return linkedHashMap;
            }
            String text = new String(payload);
            // Takes the text up to the first zero character of the 48-byte payload.
            linkedHashMap.put("Model", text.substring(0, text.indexOf(0)));
            return linkedHashMap;
        }
        if (kind == 5) {
            if (subCode == -127) {
                if (length != 1) {
                    return linkedHashMap;
                }
                // Values other than 1 and 2 add no CommandMode entry.
                int value = payload[0] & 255;
                if (value == 1) {
                    linkedHashMap.put("CommandMode", "Label");
                } else if (value == 2) {
                    linkedHashMap.put("CommandMode", "Receipt");
                }
                return linkedHashMap;
            }
            if (subCode == -126) {
                if (length == 1) {
                    linkedHashMap.put("Density", "" + (payload[0] & 255));
                }
                return linkedHashMap;
            }
            if (subCode == -125) {
                if (length == 2) {
                    // Speed is two bytes big-endian, so 0x01 0x2C gives 300.
                    linkedHashMap.put("Speed", "" + (((payload[0] & 255) << 8) + (payload[1] & 255)));
                }
                return linkedHashMap;
            }
            if (subCode == -124) {
                if (length != 48) {
                    return linkedHashMap;
                }
                String text = new String(payload, CHARSET);
                try {
                    // The cut point is the first zero character clamped to between 1 and 16. A
                    // zero at index 20 keeps 16 characters, and no zero gives indexOf -1, so one
                    // character is kept.
                    linkedHashMap.put("BinaryVersion", text.substring(0, Math.max(1, Math.min(16, text.indexOf(0)))));
                } catch (Exception e) {
                    // BinaryVersion is left out when the text cannot be cut
                }
                // Bit 5 of payload byte 44 is also written into packet.success, the only change
                // parseStatus makes to the response itself.
                boolean flowControl = (payload[44] & 32) == 32;
                packet.success = flowControl;
                linkedHashMap.put("BleFlowControl", flowControl ? "true" : "false");
                return linkedHashMap;
            }
            if (subCode == -122) {
                if (length == 1) {
                    linkedHashMap.put("Battery", "" + (payload[0] & 255));
                }
                return linkedHashMap;
            }
            if (subCode == -121) {
                if (length == 1) {
                    linkedHashMap.put("MemoryPrint", (payload[0] & 255) != 0 ? "On" : "Off");
                }
                return linkedHashMap;
            }
            if (subCode == -120) {
                if (length == 1) {
                    linkedHashMap.put("SmartVelocity", (payload[0] & 255) != 0 ? "On" : "Off");
                }
                return linkedHashMap;
            }
            if (subCode == -111) {
                if (length != 1) {
                    return linkedHashMap;
                }
                int value = payload[0] & 255;
                if (value == 0) {
                    linkedHashMap.put("PaperType", "Label");
                } else if (value == 1) {
                    linkedHashMap.put("PaperType", "Receipt");
                } else if (value == 2) {
                    linkedHashMap.put("PaperType", "BlackMark");
                }
                return linkedHashMap;
            }
            if (subCode == -110) {
                if (length == 1) {
                    linkedHashMap.put("AutoShutdownMinute", "" + (payload[0] & 255));
                }
                return linkedHashMap;
            }
            if (subCode == -106) {
                if (length == 2) {
                    linkedHashMap.put("MemoryIdle", "" + (((payload[0] & 255) << 8) + (payload[1] & 255)));
                }
                return linkedHashMap;
            }
            if (subCode == -105) {
                if (length != 3) {
                    return linkedHashMap;
                }
                // Byte 0 is stored separately, and bytes 1 and 2 form a big-endian interval, so
                // 0x00 0x64 gives 100.
                int interval = ((payload[1] & 255) << 8) + (payload[2] & 255);
                linkedHashMap.put("", "" + (payload[0] & 255));
                linkedHashMap.put("BeepInterval", "" + interval);
                return linkedHashMap;
            }
            if (subCode == -103) {
                if (length == 2) {
                    linkedHashMap.put("CloseOffset", "" + (((payload[0] & 255) << 8) + (payload[1] & 255)));
                }
                return linkedHashMap;
            }
            if (subCode == -95) {
                if (length != 1) {
                    return linkedHashMap;
                }
                int value = payload[0] & 255;
                if (value == 0) {
                    // The value 0 is stored as "0" and the value 1 as "180"; any other value adds
                    // nothing.
                    linkedHashMap.put("PrintDirection", "" + value);
                } else if (value == 1) {
                    linkedHashMap.put("PrintDirection", "180");
                }
                return linkedHashMap;
            }
            if (subCode == -79) {
                if (length == 1) {
                    // Stores "true" only when the byte is exactly 1.
                    linkedHashMap.put("ResetFirmware", ((payload[0] & 255) == 1) + "");
                }
                return linkedHashMap;
            }
            if (subCode == -91) {
                if (length != 1) {
                    return linkedHashMap;
                }
                int value = payload[0] & 255;
                if (value == 0) {
                    linkedHashMap.put("Dpi", "203");
                } else if (value == 1) {
                    linkedHashMap.put("Dpi", "300");
                }
                return linkedHashMap;
            }
            if (subCode == -90) {
                if (length != 1) {
                    return linkedHashMap;
                }
                int value = payload[0] & 255;
                if (value == 0) {
                    linkedHashMap.put("PrintAlignment", "Left");
                } else if (value == 1) {
                    linkedHashMap.put("PrintAlignment", "Center");
                } else if (value == 2) {
                    linkedHashMap.put("PrintAlignment", "Right");
                }
                return linkedHashMap;
            }
            if (subCode == -89) {
                if (length != 1) {
                    return linkedHashMap;
                }
                int value = payload[0] & 255;
                if (value == 0) {
                    linkedHashMap.put("PrintMethod", "Thermal");
                } else if (value == 1) {
                    linkedHashMap.put("PrintMethod", "Carbon");
                }
                return linkedHashMap;
            }
            if (subCode == -77) {
                if (length >= 1) {
                    // Decodes the whole payload with the platform charset and does not trim zeros.
                    linkedHashMap.put("HardwareVersion", new String(payload));
                }
                return linkedHashMap;
            }
            if (subCode == -76) {
                if (length < 1) {
                    return linkedHashMap;
                }
                // The byte is compared signed, but only 0 to 3 are mapped, so the sign does not
                // matter here.
                byte mode = payload[0];
                if (mode == 0) {
                    linkedHashMap.put("PrintMode", "Label-Gap");
                } else if (mode == 1) {
                    linkedHashMap.put("PrintMode", "Recepit-Continuous");
                } else if (mode == 2) {
                    linkedHashMap.put("PrintMode", "Label-Continuous");
                } else if (mode == 3) {
                    linkedHashMap.put("PrintMode", "Label-BlackMark");
                }
                return linkedHashMap;
            }
            if (subCode == -75 && length == 1) {
                // Any nonzero byte counts as true.
                linkedHashMap.put("SupportCompress", (payload[0] != 0) + "");
            }
            return linkedHashMap;
        }
        // Block replies under scope 6 need the two range ids plus at least one data byte.
        if (kind != 6 || length < 3) {
            return linkedHashMap;
        }
        // the first two bytes name the first and the last field of the block
        byte firstId = payload[0];
        byte lastId = payload[1];
        if (subCode == -126) {
            int from = 0;
            int to = 0;
            // Finds the table positions of the first and last ids; an id that is not found leaves
            // its position at 0. Because of the else-if, equal first and last ids leave to at 0,
            // and the from < to test below then skips the block.
            for (int index = 0; index < PrinterConfig.DEVICE_INFO_KEYS.length; index++) {
                byte id = PrinterConfig.DEVICE_INFO_KEYS[index];
                if (firstId == id) {
                    from = index;
                } else if (lastId == id) {
                    to = index;
                }
            }
            // The payload must be exactly the full table width plus the two id bytes, so partial
            // ranges are never decoded.
            if (from < to && packet.contentSize == PrinterConfig.DEVICE_INFO_LENGTH + 2) {
                int offset = 2;
                // Walks the fields in table order, advancing offset by each field's width from
                // DEVICE_INFO_FIELDS. For a key with no case, the default branch's continue skips
                // the offset step, so the offset stays put for the next field.
                for (; from <= to && offset <= packet.contentSize - 1; from++) {
                    AbstractMap.SimpleEntry<String, Integer> simpleEntry = PrinterConfig.DEVICE_INFO_FIELDS.get(PrinterConfig.DEVICE_INFO_KEYS[from]);
                    String key = simpleEntry.getKey();
                    switch (key) {
                        case "DevicePrintMaxWidthMM":
                            linkedHashMap.put(key, (payload[offset] & 255) + "");
                            break;
                        case "DeviceCutter":
                        case "SupportCarbonDetection":
                        case "TwoColor":
                        case "SupportCompress":
                            linkedHashMap.put(key, ((payload[offset] & 255) == 1) + "");
                            break;
                        case "Dpi": {
                            int value = payload[offset] & 255;
                            if (value == 0) {
                                linkedHashMap.put(key, "203");
                            } else if (value == 1) {
                                linkedHashMap.put(key, "300");
                            }
                            break;
                        }
                        case "Model": {
                            // cut the trailing zero bytes
                            int end = 15;
                            // Scans back from byte 15 while the bytes are zero. "AB" followed by
                            // 14 zeros ends with end = 2, and a block of all zeros gives end 0 and
                            // no entry.
                            for (int k = 15; k >= 0 && payload[offset + k] == 0; k--) {
                                end = k;
                            }
                            if (end > 0) {
                                byte[] copyOfRange = Arrays.copyOfRange(payload, offset, offset + end);
                                linkedHashMap.put(key, new String(copyOfRange, CHARSET));
                            }
                            break;
                        }
                        case "DevicePrintMaxHeightMM":
                            // The maximum height is two bytes big-endian, so 0x00 0xC8 gives 200.
                            linkedHashMap.put(key, (((payload[offset] & 255) << 8) + (payload[offset + 1] & 255)) + "");
                            break;
                        case "PrintAlignment": {
                            int value = payload[offset] & 255;
                            if (value == 0) {
                                linkedHashMap.put(key, "Left");
                            } else if (value == 1) {
                                linkedHashMap.put(key, "Center");
                            } else if (value == 2) {
                                linkedHashMap.put(key, "Right");
                            }
                            break;
                        }
                        default:
                            continue;
                    }
                    offset += simpleEntry.getValue().intValue();
                }
            }
            return linkedHashMap;
        }
        if (subCode == -125) {
            int from = 0;
            int to = 0;
            for (int index = 0; index < PrinterConfig.PRINT_SETTING_KEYS.length; index++) {
                byte id = PrinterConfig.PRINT_SETTING_KEYS[index];
                if (firstId == id) {
                    from = index;
                } else if (lastId == id) {
                    to = index;
                }
            }
            if (from < to && packet.contentSize == PrinterConfig.PRINT_SETTING_LENGTH + 2) {
                int offset = 2;
                for (; from <= to; from++) {
                    AbstractMap.SimpleEntry<String, Integer> simpleEntry = PrinterConfig.PRINT_SETTING_FIELDS.get(PrinterConfig.PRINT_SETTING_KEYS[from]);
                    // Unlike the other two block loops, this one checks the offset inside the loop
                    // and returns what it has so far once the offset passes the payload.
                    if (offset > packet.contentSize - 1) {
                        return linkedHashMap;
                    }
                    String key = simpleEntry.getKey();
                    switch (key) {
                        case "FunctionStatus": {
                            byte b10 = payload[offset];
                            byte b11 = payload[offset + 1];
                            // Of the four FunctionStatus bytes, the third holds the function flags
                            // and the fourth the status bits. The status byte has the same layout
                            // as the kind 1 status byte, with paper and idle again inverted, but
                            // here the booleans become "true" or "false" strings.
                            byte functions = payload[offset + 2];
                            byte status = payload[offset + 3];
                            linkedHashMap.put("SmartVelocity", (functions & 2) == 2 ? "On" : "Off");
                            linkedHashMap.put("MemoryPrint", (functions & 1) == 1 ? "On" : "Off");
                            linkedHashMap.put("DeviceOverHeat", ((status & 128) == 128) + "");
                            linkedHashMap.put("SupportBeep", ((status & 64) == 64) + "");
                            linkedHashMap.put("DeviceIdle", ((status & 32) != 32) + "");
                            linkedHashMap.put("DevicePause", ((status & 16) == 16) + "");
                            linkedHashMap.put("CutterReady", ((status & 8) == 8) + "");
                            linkedHashMap.put("PaperReady", ((status & 4) != 4) + "");
                            linkedHashMap.put("CarbonReady", ((status & 2) == 2) + "");
                            linkedHashMap.put("DeviceCover", (status & 1) == 1 ? "Open" : "Close");
                            break;
                        }
                        case "GapHeightMM":
                        case "PrintOffsetXMM":
                        case "PrintOffsetYMM":
                        case "Density":
                        case "FeedOffsetMM":
                        case "CalibrationMM":
                        case "Direction":
                        case "AutoShutdownMinute":
                            linkedHashMap.put(key, "" + (payload[offset] & 255));
                            break;
                        case "PaperType": {
                            int value = payload[offset] & 255;
                            if (value == 0) {
                                linkedHashMap.put(key, "Label");
                            } else if (value == 1) {
                                linkedHashMap.put(key, "Receipt");
                            } else if (value == 2) {
                                linkedHashMap.put(key, "BlackMark");
                            }
                            break;
                        }
                        case "MemoryBufferIdle":
                            // Four bytes big-endian, so 0x00 0x01 0x00 0x00 gives 65536; a set top
                            // bit makes the int negative.
                            linkedHashMap.put(key, "" + (((payload[offset] & 255) << 24) + ((payload[offset + 1] & 255) << 16) + ((payload[offset + 2] & 255) << 8) + (payload[offset + 3] & 255)));
                            break;
                        case "Speed":
                            linkedHashMap.put(key, "" + (((payload[offset] & 255) << 8) + (payload[offset + 1] & 255)));
                            break;
                        default:
                            continue;
                    }
                    offset += simpleEntry.getValue().intValue();
                }
                return linkedHashMap;
            }
            return linkedHashMap;
        }
        if (subCode == -124) {
            int from = 0;
            int to = 0;
            for (int index = 0; index < PrinterConfig.SYSTEM_STATUS_KEYS.length; index++) {
                byte id = PrinterConfig.SYSTEM_STATUS_KEYS[index];
                if (firstId == id) {
                    from = index;
                } else if (lastId == id) {
                    to = index;
                }
            }
            if (from < to && packet.contentSize == PrinterConfig.SYSTEM_STATUS_LENGTH + 2) {
                int offset = 2;
                for (; from <= to && offset <= packet.contentSize - 1; from++) {
                    AbstractMap.SimpleEntry<String, Integer> simpleEntry = PrinterConfig.SYSTEM_STATUS_FIELDS.get(PrinterConfig.SYSTEM_STATUS_KEYS[from]);
                    String key = simpleEntry.getKey();
                    switch (key) {
                        case "FirmwareVersion": {
                            // cut the trailing zero bytes
                            int end = 15;
                            // Trims trailing zeros within the 16-byte field, as in the Model case
                            // above.
                            for (int k = 15; k >= 0 && payload[offset + k] == 0; k--) {
                                end = k;
                            }
                            if (end > 0) {
                                byte[] copyOfRange = Arrays.copyOfRange(payload, offset, offset + end);
                                linkedHashMap.put(key, new String(copyOfRange));
                            }
                            break;
                        }
                        case "PrintMode": {
                            byte mode = payload[offset];
                            if (mode == 0) {
                                linkedHashMap.put("PrintMode", "Label-Gap");
                            } else if (mode == 1) {
                                linkedHashMap.put("PrintMode", "Recepit-Continuous");
                            } else if (mode == 2) {
                                linkedHashMap.put("PrintMode", "Label-Continuous");
                            } else if (mode == 3) {
                                linkedHashMap.put("PrintMode", "Label-BlackMark");
                            }
                            break;
                        }
                        case "SerialNumber": {
                            // Copies 47 bytes and cuts at the first zero character.
                            byte[] copyOfRange = Arrays.copyOfRange(payload, offset, offset + 47);
                            String text = new String(copyOfRange);
                            linkedHashMap.put(key, text.substring(0, text.indexOf(0)));
                            break;
                        }
                        case "Battery":
                            linkedHashMap.put(key, "" + (payload[offset] & 255));
                            break;
                        case "HardwareVersion": {
                            // cut the trailing zero bytes
                            int end = 6;
                            // end starts at 6, so all six bytes are kept when the last one is
                            // nonzero; otherwise trailing zeros are cut.
                            for (int k = 5; k >= 0 && payload[offset + k] == 0; k--) {
                                end = k;
                            }
                            if (end > 0) {
                                byte[] copyOfRange = Arrays.copyOfRange(payload, offset, offset + end);
                                linkedHashMap.put(key, new String(copyOfRange));
                            }
                            break;
                        }
                        default:
                            continue;
                    }
                    offset += simpleEntry.getValue().intValue();
                }
            }
            return linkedHashMap;
        }
        // The VID/PID reply must be exactly 4 bytes: two big-endian values, so 0x12 0x34 gives VID
        // 4660.
        if (subCode != -120 || length != 4) {
            return linkedHashMap;
        }
        int high = (payload[0] & 255) << 8;
        int low = payload[1] & 255;
        int pidHigh = (payload[2] & 255) << 8;
        int pidLow = payload[3] & 255;
        linkedHashMap.put("VID", "" + (high + low));
        linkedHashMap.put("PID", "" + (pidHigh + pidLow));
        return linkedHashMap;
    }

    /**
     * Builds a frame of data length plus 8 bytes. With zeroLength true the length field is 0 even
     * when data is given, and the data is still copied in. With null data and zeroLength false,
     * bytes 4 and 5 keep the array's default 0.
     */
    static byte[] buildFrame(byte[] command, byte seq, byte[] data, boolean zeroLength) {
        // frame: 0xDD, sequence, command (2), data length (2), data, checksum, 0xDD
        byte[] frame = new byte[(data == null ? 0 : data.length) + 8];
        frame[0] = -35;
        frame[1] = seq;
        frame[2] = command[0];
        frame[3] = command[1];
        if (zeroLength) {
            frame[4] = 0;
            frame[5] = 0;
        } else if (data != null && data.length > 0) {
            frame[4] = (byte) (data.length >> 8);
            frame[5] = (byte) (data.length & 255);
        }
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, frame, 6, data.length);
        }
        int endIndex = frame.length - 1;
        int checksumIndex = frame.length - 2;
        // The CRC-8 covers bytes 1 through checksumIndex - 1, that is the sequence, the command,
        // the length and the data, but not the markers. A frame with no data has 8 bytes, so
        // indexes 1 to 5 are summed.
        frame[checksumIndex] = ByteUtils.crc8(Arrays.copyOfRange(frame, 1, checksumIndex));
        frame[endIndex] = -35;
        return frame;
    }

    /**
     * Advances the shared sequence before each frame. When the new value reaches Byte.MAX_VALUE it
     * is replaced by 0, so after 126 the next frame carries 0 and 127 is never sent.
     */
    static byte[] buildPacket(byte[] command, byte[] data, boolean zeroLength) {
        int next = sequence + 1;
        sequence = (byte) next;
        if (next >= Byte.MAX_VALUE) {
            sequence = 0;
        }
        return buildFrame(command, sequence, data, zeroLength);
    }
}
