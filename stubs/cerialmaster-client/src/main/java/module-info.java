/**
 * Stand-in for the CerialMaster client: process-wide COM port connections and the service that stores them.
 * Written from the callers in this repository.
 */
open module com.guicedee.activitymaster.cerialmaster.client {
    requires transitive com.guicedee.cerial;
    requires transitive com.guicedee.activitymaster.fsdm.client;

    exports com.guicedee.activitymaster.cerialmaster.client;
    exports com.guicedee.activitymaster.cerialmaster.client.services;
}
