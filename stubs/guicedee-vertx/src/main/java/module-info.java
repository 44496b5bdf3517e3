/**
 * Stand-in for the GuicedEE Vert.x module: binds the Vertx, the named event publishers, and a consumer for every
 * event definition. Written from the callers in this repository.
 */
open module com.guicedee.vertx {
    requires transitive com.guicedee.guicedinjection;
    requires transitive io.smallrye.mutiny;

    exports com.guicedee.vertx;

    uses com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with com.guicedee.vertx.VertxModule;
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with com.guicedee.vertx.VertxConsumersPostStartup;
}
