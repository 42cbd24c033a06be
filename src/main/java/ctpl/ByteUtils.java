/*
 * Byte helpers for building and checking binary payloads: two checksums, hex formatting,
 * fixed-size chunking and concatenation.
 */
package ctpl;

import java.util.Arrays;

public class ByteUtils {
    public static byte sumChecksum(byte[] data) {
        byte sum = 0;
        for (int index = 0; index < data.length; index++) {
            // The int sum lies in -256..254, and % 256 keeps its sign. The byte cast then wraps
            // it, so the result is the byte sum modulo 256: for example 0x80 + 0x80 gives -256,
            // which becomes 0.
            sum = (byte) ((sum + data[index]) % 256);
        }
        return sum;
    }

    public static byte crc8(byte[] data) {
        // CRC-8 with polynomial 0x07, initial value 0 and no reflection. Bytes stay sign-extended,
        // but only the low eight bits affect the result.
        int crc = 0;
        for (int index = 0; index < data.length; index++) {
            crc ^= data[index];
            for (int bit = 0; bit < 8; bit++) {
                int next = (byte) (crc << 1);
                crc = (crc & 128) == 128 ? next ^ 7 : next;
            }
            crc = (byte) crc;
        }
        return (byte) crc;
    }

    public static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < data.length; index++) {
            if (index != 0) {
                builder.append(" ");
            }
            String value = Integer.toHexString(data[index] & 255).toUpperCase();
            if (value.length() < 2) {
                value = "0" + value;
            }
            builder.append(value);
        }
        return builder.toString();
    }

    public static byte[] splitChunk(byte[] data, int index, int size) {
        byte[] chunk = null;
        int length = data.length;
        if (index * size > length) {
            return null;
        }
        // With length 10 and size 4, count is 2. Index 0 and index 1 give four bytes each, index 2
        // gives the last two, and index 3 returns null at the check above.
        int count = length / size;
        if (count == 0) {
            return data;
        }
        int offset = index * size;
        if (index < count) {
            chunk = Arrays.copyOfRange(data, offset, offset + size);
        } else if (index == count) {
            chunk = Arrays.copyOfRange(data, offset, length);
        }
        return chunk;
    }

    public static byte[] concat(byte[] data, byte[] extra) {
        byte[] result = Arrays.copyOf(data, data.length + extra.length);
        System.arraycopy(extra, 0, result, data.length, extra.length);
        return result;
    }
}
