package com.guicedee.guicedinjection.interfaces;

import io.vertx.core.Future;

import java.util.List;

/**
 * Stand-in for work that GuiceContext runs once the injector is built, lowest sortOrder first.
 */
public interface IGuicePostStartup<J extends IGuicePostStartup<J>> {
    List<Future<Boolean>> postLoad();

    default Integer sortOrder() {
        return 100;
    }
}
