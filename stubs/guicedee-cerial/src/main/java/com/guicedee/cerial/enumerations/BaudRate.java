package com.guicedee.cerial.enumerations;

/**
 * Stand-in: the line speeds a connection may use.
 */
public enum BaudRate {
    $1200(1200), $2400(2400), $4800(4800), $9600(9600), $19200(19200), $38400(38400), $57600(57600), $115200(115200);

    private final int rate;

    BaudRate(int rate) {
        this.rate = rate;
    }

    public int toInt() {
        return rate;
    }
}
