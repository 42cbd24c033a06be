package com.pelrotor.ctprinter.ctpl.param;

/**
 * Print mode, as the printer reports it in its PrintMode reply.
 */
public enum PrintMode {
    LabelGap(0), ReceiptContinuous(1), LabelContinuous(2), LabelBlackMark(3);

    private final int value;

    PrintMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
