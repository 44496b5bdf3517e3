/**
 * Stand-in for CerialMaster: COM port connections kept in PostgreSQL. Written from the callers in this repository.
 */
open module com.guicedee.activitymaster.cerialmaster {
    requires transitive com.guicedee.activitymaster.cerialmaster.client;

    exports com.guicedee.activitymaster.cerialmaster;

    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with com.guicedee.activitymaster.cerialmaster.CerialMasterModule;
}
