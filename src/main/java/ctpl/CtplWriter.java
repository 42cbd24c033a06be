/*
 * Holds the "CTPL" header string; wrapCommand passes its command to writeCommand under that
 * header.
 */
package ctpl;

public final class CtplWriter {
    public static final String HEADER = "CTPL";

    public static void wrapCommand(String command) {
        writeCommand(HEADER, command);
    }

    public static void writeCommand(String header, String command) {
    }

    public static void writeBinary(String header, byte[] data) {
    }
}
