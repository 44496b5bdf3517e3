package com.guicedee.client;

import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;

/**
 * Stand-in for the GuicedEE client lookup: answers from the injector that GuiceContext built.
 */
public interface IGuiceContext {
    static <T> T get(Class<T> type) {
        return GuiceContext.instance().getInjector().getInstance(type);
    }

    static <T> T get(Key<T> key) {
        return GuiceContext.instance().getInjector().getInstance(key);
    }
}
