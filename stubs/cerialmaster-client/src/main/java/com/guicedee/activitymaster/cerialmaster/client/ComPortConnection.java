package com.guicedee.activitymaster.cerialmaster.client;

import com.guicedee.cerial.CerialPortConnection;
import com.guicedee.cerial.enumerations.ComPortType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: a COM port connection that CerialMaster keeps, one per port and type in the process.
 */
public class ComPortConnection<J> extends CerialPortConnection<J> {
    private static final Map<String, ComPortConnection<?>> connections = new ConcurrentHashMap<>();

    public static ComPortConnection<?> getOrCreate(int comPort, ComPortType comPortType) {
        return connections.computeIfAbsent(comPort + ":" + comPortType, key -> {
            ComPortConnection<?> connection = new ComPortConnection<>();
            connection.setComPort(comPort);
            connection.setComPortType(comPortType);
            return connection;
        });
    }
}
