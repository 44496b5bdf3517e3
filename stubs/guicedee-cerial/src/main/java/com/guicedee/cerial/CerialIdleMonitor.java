package com.guicedee.cerial;

import com.guicedee.cerial.enumerations.ComPortStatus;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in: marks a running connection Idle once no message came for its idle seconds.
 */
public class CerialIdleMonitor {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cerial-idle-monitor");
        thread.setDaemon(true);
        return thread;
    });
    private final CerialPortConnection<?> connection;
    private ScheduledFuture<?> check;

    public CerialIdleMonitor(CerialPortConnection<?> connection) {
        this.connection = connection;
    }

    public synchronized void begin() {
        if (check == null) {
            check = timer.scheduleAtFixedRate(this::check, 1, 1, TimeUnit.SECONDS);
        }
    }

    public synchronized void end() {
        if (check != null) {
            check.cancel(false);
            check = null;
        }
    }

    private void check() {
        Instant last = connection.getLastMessageTime();
        if (connection.getComPortStatus() == ComPortStatus.Running && last != null
                && last.plusSeconds(connection.getIdleTimerSeconds()).isBefore(Instant.now())) {
            connection.setComPortStatus(ComPortStatus.Idle);
        }
    }
}
