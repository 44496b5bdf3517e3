/**
 * Stand-in for the GuicedEE serial-port module, on jSerialComm. Written from the callers in this repository.
 */
open module com.guicedee.cerial {
    requires transitive com.fazecast.jSerialComm;
    requires transitive org.apache.logging.log4j;
    requires static lombok;

    exports com.guicedee.cerial;
    exports com.guicedee.cerial.enumerations;
    exports com.guicedee.cerial.implementations;
}
