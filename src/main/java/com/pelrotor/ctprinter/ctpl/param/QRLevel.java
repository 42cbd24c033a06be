package com.pelrotor.ctprinter.ctpl.param;

/**
 * QR code error correction level, as the letter the QRCODE command takes.
 */
public enum QRLevel {
    ECC_L("L"), ECC_M("M"), ECC_Q("Q"), ECC_H("H");

    private final String value;

    QRLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
