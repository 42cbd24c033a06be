package com.pelrotor.ctprinter.ctpl.param;

/**
 * Paper type, as the printer reports it in its PaperType reply.
 */
public enum PaperType {
    Label(0), Receipt(1), BlackMark(2);

    private final int value;

    PaperType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
