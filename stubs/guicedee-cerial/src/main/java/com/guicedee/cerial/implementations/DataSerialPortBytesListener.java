package com.guicedee.cerial.implementations;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.guicedee.cerial.CerialPortConnection;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in: splits what the port receives at the delimiter, keeps the allowed characters, and hands each message that
 * matches the pattern to its connection.
 */
public class DataSerialPortBytesListener implements SerialPortDataListener {
    /**
     * All: every message that passes the filters is delivered.
     */
    public enum Mode {
        All
    }

    private final String delimiter;
    private final SerialPort serialPort;
    private final CerialPortConnection<?> connection;
    private final StringBuilder received = new StringBuilder();
    private Pattern patternMatch;
    private Set<Character> allowedChars;
    private Mode mode = Mode.All;

    public DataSerialPortBytesListener(char[] delimiter, SerialPort serialPort, CerialPortConnection<?> connection) {
        this.delimiter = new String(delimiter);
        this.serialPort = serialPort;
        this.connection = connection;
    }

    public DataSerialPortBytesListener setPatternMatch(Pattern patternMatch) {
        this.patternMatch = patternMatch;
        return this;
    }

    public DataSerialPortBytesListener setAllowedChars(Set<Character> allowedChars) {
        this.allowedChars = allowedChars;
        return this;
    }

    public DataSerialPortBytesListener setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        byte[] bytes = new byte[Math.max(serialPort.bytesAvailable(), 0)];
        int read = serialPort.readBytes(bytes, bytes.length);
        if (read > 0) {
            received.append(new String(bytes, 0, read, StandardCharsets.ISO_8859_1));
        }
        for (int end = received.indexOf(delimiter); end >= 0; end = received.indexOf(delimiter)) {
            String message = received.substring(0, end);
            received.delete(0, end + delimiter.length());
            deliver(message);
        }
    }

    private void deliver(String message) {
        StringBuilder kept = new StringBuilder();
        message.chars()
               .filter(c -> allowedChars == null || allowedChars.contains((char) c))
               .forEach(c -> kept.append((char) c));
        if (!kept.isEmpty() && (patternMatch == null || patternMatch.matcher(kept).find())) {
            connection.onMessage(kept.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
