package com.guicedee.cerial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.enumerations.FlowType;
import lombok.Getter;
import lombok.Setter;
import org.apache.logging.log4j.Logger;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Stand-in for a serial-port connection on jSerialComm. The port of COM port N is the device
 * {@code <SERIAL_DEVICE_PREFIX>N} (default /dev/ttyUSB), shared by every connection object for N, and so is the read
 * callback: the one last set for N receives the lines of any connection for N.
 */
@Getter
@Setter
public class CerialPortConnection<J> {
    private static final Map<Integer, SerialPort> serialPorts = new ConcurrentHashMap<>();
    private static final Map<Integer, BiConsumer<byte[], CerialPortConnection<?>>> comPortReads = new ConcurrentHashMap<>();

    private SerialPort connectionPort;
    private Integer comPort;
    private BaudRate baudRate = BaudRate.$9600;
    private ComPortStatus comPortStatus = ComPortStatus.Offline;
    private ComPortType comPortType = ComPortType.Device;
    private int dataBits = 8;
    private int flowControl = SerialPort.FLOW_CONTROL_DISABLED;
    private int parity = SerialPort.NO_PARITY;
    private int stopBits = SerialPort.ONE_STOP_BIT;
    private int bufferSize = 4096;
    private Object writer;
    private BiConsumer<CerialPortConnection<?>, ComPortStatus> comPortStatusUpdate;
    private Object comPortError;
    private CerialIdleMonitor monitor;
    private Instant lastMessageTime;
    private Logger log;
    private FlowType flow;
    private int idleTimerSeconds = 120;
    private Object callScoper;
    private boolean run;
    private SerialPortDataListener serialPortMessageListener;
    private Long reconnectTimerId;
    private int reconnectAttempts;
    private int initialReconnectDelaySeconds = 1;
    private int maxReconnectDelaySeconds = 60;
    private char[] endOfMessage = {'\n'};

    public CerialPortConnection() {
    }

    public CerialPortConnection(int comPort, BaudRate baudRate, int idleTimerSeconds) {
        this.comPort = comPort;
        this.baudRate = baudRate;
        this.idleTimerSeconds = idleTimerSeconds;
    }

    public SerialPort getConnectionPort() {
        if (connectionPort == null && comPort != null) {
            String prefix = System.getProperty("SERIAL_DEVICE_PREFIX", System.getenv().getOrDefault("SERIAL_DEVICE_PREFIX", "/dev/ttyUSB"));
            connectionPort = serialPorts.computeIfAbsent(comPort, port -> SerialPort.getCommPort(prefix + port));
        }
        return connectionPort;
    }

    public CerialIdleMonitor getMonitor() {
        if (monitor == null) {
            monitor = new CerialIdleMonitor(this);
        }
        return monitor;
    }

    public BiConsumer<byte[], CerialPortConnection<?>> getComPortRead() {
        return comPortReads.get(comPort);
    }

    public void setComPortRead(BiConsumer<byte[], CerialPortConnection<?>> comPortRead) {
        comPortReads.put(comPort, comPortRead);
    }

    /**
     * Reports every change to the status callback.
     */
    public void setComPortStatus(ComPortStatus comPortStatus) {
        boolean changed = this.comPortStatus != comPortStatus;
        this.comPortStatus = comPortStatus;
        if (changed && comPortStatusUpdate != null) {
            comPortStatusUpdate.accept(this, comPortStatus);
        }
    }

    /**
     * The listener that the port delivers its data to, from now on and after every open.
     */
    @SuppressWarnings("unchecked")
    public J setSerialPortMessageListener(SerialPortDataListener serialPortMessageListener) {
        this.serialPortMessageListener = serialPortMessageListener;
        if (serialPortMessageListener != null && getConnectionPort() != null) {
            connectionPort.removeDataListener();
            connectionPort.addDataListener(serialPortMessageListener);
        }
        return (J) this;
    }

    /**
     * Prepares a connection built from another one; the port keeps its own listener until a new one is set.
     */
    public void afterConnect() {
        setRun(getConnectionPort() != null && connectionPort.isOpen());
    }

    @SuppressWarnings("unchecked")
    public J connect() {
        SerialPort port = getConnectionPort();
        port.setComPortParameters(baudRate.toInt(), dataBits, stopBits, parity);
        port.setFlowControl(flow == null ? flowControl : flow.toInt());
        if (!port.isOpen() && !port.openPort()) {
            setComPortStatus(ComPortStatus.GeneralException);
            throw new IllegalStateException("Unable to open COM port " + comPort + " at " + port.getSystemPortPath());
        }
        setRun(true);
        lastMessageTime = Instant.now();
        setComPortStatus(ComPortStatus.Running);
        getMonitor().begin();
        return (J) this;
    }

    public void disconnect() {
        setRun(false);
        getMonitor().end();
        if (getConnectionPort() != null) {
            connectionPort.closePort();
        }
        setComPortStatus(ComPortStatus.Offline);
    }

    /**
     * Called by the listener for every delivered message.
     */
    public void onMessage(byte[] message) {
        lastMessageTime = Instant.now();
        if (comPortStatus == ComPortStatus.Idle) {
            setComPortStatus(ComPortStatus.Running);
        }
        BiConsumer<byte[], CerialPortConnection<?>> read = getComPortRead();
        if (read != null) {
            read.accept(message, this);
        }
    }
}
