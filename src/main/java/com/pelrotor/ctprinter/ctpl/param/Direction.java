package com.pelrotor.ctprinter.ctpl.param;

/**
 * Print direction, the first value of the DIRECTION command.
 */
public enum Direction {
    Forward(0), Backward(1);

    private final int value;

    Direction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
