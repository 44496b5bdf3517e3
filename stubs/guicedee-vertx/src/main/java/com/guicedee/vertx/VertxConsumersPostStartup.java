package com.guicedee.vertx;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.eventbus.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: registers a consumer per event definition that VertxModule found. Each message calls the method on the
 * Guice instance of its class and subscribes to the Uni it returns; a worker definition makes that call on its named
 * worker pool.
 */
public class VertxConsumersPostStartup implements IGuicePostStartup<VertxConsumersPostStartup> {
    private static final Logger log = LogManager.getLogger(VertxConsumersPostStartup.class);

    @Inject
    private Injector injector;
    @Inject
    private Vertx vertx;

    @Override
    public List<Future<Boolean>> postLoad() {
        List<Future<Boolean>> consumers = new ArrayList<>();
        for (Method method : VertxModule.eventDefinitions) {
            VertxEventDefinition definition = method.getAnnotation(VertxEventDefinition.class);
            VertxEventOptions options = definition.options();
            Object listener = injector.getInstance(method.getDeclaringClass());
            WorkerExecutor worker = options.worker() ? vertx.createSharedWorkerExecutor(options.workerPool(), options.workerPoolSize()) : null;
            consumers.add(vertx.eventBus().consumer(definition.value(), message -> {
                if (worker == null) {
                    call(listener, method, message);
                } else {
                    worker.executeBlocking(() -> call(listener, method, message));
                }
            }).completion().map(true));
            log.info("Consuming '{}' with {}.{}", definition.value(), method.getDeclaringClass().getSimpleName(), method.getName());
        }
        return consumers;
    }

    private static Void call(Object listener, Method method, Message<?> message) {
        try {
            ((Uni<?>) method.invoke(listener, message)).subscribe()
                                                       .with(item -> {}, error -> log.debug("'{}' ended with {}", message.address(), error.toString()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.error("'{}' could not be handled", message.address(), e);
            message.fail(500, message.address() + " - " + e);
        }
        return null;
    }

    @Override
    public Integer sortOrder() {
        return 10;
    }
}
