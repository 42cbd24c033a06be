package com.pelrotor.ctprinter.ctpl.param;

/**
 * Barcode symbologies, each with the type name the printer's BARCODE command takes.
 */
public enum BarCode {
    CODE128("128"), CODE39("39"), CODE93("93"), EAN13("EAN13"), EAN8("EAN8"),
    UPCA("UPCA"), UPCE("UPCE"), CODABAR("CODA"), ITF14("ITF14");

    private final String value;

    BarCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
