package com.guicedee.cerial.enumerations;

/**
 * Stand-in: what kind of device is on a port.
 */
public enum ComPortType {
    Device, Scanner
}
