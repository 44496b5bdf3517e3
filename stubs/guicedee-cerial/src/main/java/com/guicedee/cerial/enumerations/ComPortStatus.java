package com.guicedee.cerial.enumerations;

/**
 * Stand-in: the states a connection reports through its status callback.
 */
public enum ComPortStatus {
    Offline, Running, Idle, GeneralException
}
