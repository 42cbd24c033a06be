package com.pelrotor.ctprinter.ctpl.param;

/**
 * Mirror image, the second value of the DIRECTION command.
 */
public enum Mirror {
    Normal(0), Mirrored(1);

    private final int value;

    Mirror(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
