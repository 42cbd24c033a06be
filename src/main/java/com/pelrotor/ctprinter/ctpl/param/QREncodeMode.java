package com.pelrotor.ctprinter.ctpl.param;

/**
 * QR code encoding mode: A lets the printer choose, M takes the content as given.
 */
public enum QREncodeMode {
    AUTO("A"), MANUAL("M");

    private final String value;

    QREncodeMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
