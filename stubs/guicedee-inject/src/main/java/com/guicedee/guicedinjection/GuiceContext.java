package com.guicedee.guicedinjection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Stand-in for the GuicedEE context: one injector per process, built from every IGuiceModule service and a module of
 * its own, after which every IGuicePostStartup service runs in sortOrder order.
 */
public class GuiceContext {
    private static final GuiceContext instance = new GuiceContext();
    private volatile Injector injector;

    public static GuiceContext instance() {
        return instance;
    }

    /**
     * Not synchronized, so post-startup work on other threads can look up instances while inject() waits for it.
     */
    public Injector getInjector() {
        Injector built = injector;
        return built == null ? inject() : built;
    }

    public synchronized Injector inject() {
        if (injector != null) {
            return injector;
        }
        List<Module> modules = new ArrayList<>();
        ServiceLoader.load(IGuiceModule.class).forEach(module -> modules.add((Module) module));
        modules.add(binder -> binder.bind(ObjectBinderKeys.DefaultObjectMapper)
                                    .toInstance(new ObjectMapper().registerModule(new JavaTimeModule())
                                                                  .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)));
        injector = Guice.createInjector(modules);
        List<IGuicePostStartup> postStartups = new ArrayList<>();
        ServiceLoader.load(IGuicePostStartup.class).forEach(postStartups::add);
        postStartups.sort(Comparator.comparing(IGuicePostStartup::sortOrder));
        for (IGuicePostStartup<?> postStartup : postStartups) {
            injector.injectMembers(postStartup);
            Future.all(postStartup.postLoad()).toCompletionStage().toCompletableFuture().join();
        }
        return injector;
    }
}
