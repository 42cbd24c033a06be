package com.pelrotor.ctprinter.ctpl.param;

/**
 * Rotation in degrees for text and barcodes.
 */
public enum Rotate {
    Degree0(0), Degree90(90), Degree180(180), Degree270(270);

    private final int value;

    Rotate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
