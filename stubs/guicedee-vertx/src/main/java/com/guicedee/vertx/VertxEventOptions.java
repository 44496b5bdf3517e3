package com.guicedee.vertx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in: how a consumer runs; with worker, its calls run on the named worker pool.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface VertxEventOptions {
    String workerPool() default "";

    boolean worker() default false;

    int workerPoolSize() default 20;

    int batchMax() default 0;
}
