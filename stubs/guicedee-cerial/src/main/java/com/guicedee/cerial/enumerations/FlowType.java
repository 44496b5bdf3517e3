package com.guicedee.cerial.enumerations;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Stand-in: the flow control a connection opens its port with.
 */
public enum FlowType {
    None(SerialPort.FLOW_CONTROL_DISABLED),
    RTSCTS(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED),
    XONXOFF(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);

    private final int flowControl;

    FlowType(int flowControl) {
        this.flowControl = flowControl;
    }

    public int toInt() {
        return flowControl;
    }
}
