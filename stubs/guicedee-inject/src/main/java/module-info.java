/**
 * Stand-in for the GuicedEE injection module: builds the Guice injector from the IGuiceModule services and runs the
 * IGuicePostStartup services. Written from the callers in this repository.
 */
open module com.guicedee.guicedinjection {
    requires transitive com.google.guice;
    requires transitive jakarta.inject;
    requires transitive com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.datatype.jsr310;
    requires transitive io.vertx.core;
    requires transitive jakarta.validation;
    requires transitive org.apache.logging.log4j;
    requires transitive com.google.common;

    exports com.guicedee.guicedinjection;
    exports com.guicedee.guicedinjection.interfaces;
    exports com.guicedee.guicedinjection.representations;
    exports com.guicedee.client;

    uses com.guicedee.guicedinjection.interfaces.IGuiceModule;
    uses com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
}
