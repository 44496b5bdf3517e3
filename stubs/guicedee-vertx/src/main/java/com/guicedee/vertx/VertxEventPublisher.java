package com.guicedee.vertx;

import io.vertx.core.Vertx;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in: publishes to one event-bus address.
 */
public class VertxEventPublisher<T> {
    private static final Logger log = LogManager.getLogger(VertxEventPublisher.class);
    private final Vertx vertx;
    private final String address;

    public VertxEventPublisher(Vertx vertx, String address) {
        this.vertx = vertx;
        this.address = address;
    }

    public void publish(T message) {
        log.info("Publishing on '{}'", address);
        vertx.eventBus().publish(address, message);
    }
}
