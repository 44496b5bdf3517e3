package com.guicedee.vertx;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: registers a consumer per event definition that VertxModule found. Each message calls the method on the
 * Guice instance of its class and subscribes to the Uni it returns. A worker definition makes that call on its named
 * pool of plain threads (Hibernate Reactive refuses Vert.x worker threads) and holds the thread until the Uni is done,
 * so a pool of one handles one message at a time.
 */
public class VertxConsumersPostStartup implements IGuicePostStartup<VertxConsumersPostStartup> {
    private static final Logger log = LogManager.getLogger(VertxConsumersPostStartup.class);
    private static final Map<String, ExecutorService> workerPools = new ConcurrentHashMap<>();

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
            ExecutorService worker = options.worker() ? workerPools.computeIfAbsent(options.workerPool(), name ->
                    Executors.newFixedThreadPool(options.workerPoolSize(), Thread.ofPlatform().name(name + "-", 0).daemon().factory())) : null;
            consumers.add(vertx.eventBus().consumer(definition.value(), message -> {
                if (worker == null) {
                    call(listener, method, message);
                } else {
                    worker.execute(() -> call(listener, method, message).join());
                }
            }).completion().map(true));
            log.info("Consuming '{}' with {}.{}", definition.value(), method.getDeclaringClass().getSimpleName(), method.getName());
        }
        return consumers;
    }

    /**
     * Calls the method and subscribes; the result completes when the returned Uni does.
     */
    private static CompletableFuture<?> call(Object listener, Method method, Message<?> message) {
        try {
            return ((Uni<?>) method.invoke(listener, message)).subscribeAsCompletionStage().exceptionally(error -> {
                log.debug("'{}' ended with {}", message.address(), error.toString());
                return null;
            });
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.error("'{}' could not be handled", message.address(), e);
            message.fail(500, message.address() + " - " + e);
            return CompletableFuture.completedFuture(null);
        }
    }

    @Override
    public Integer sortOrder() {
        return 10;
    }
}
