/**
 * Stand-in for the ActivityMaster client: the services and the warehouse types that the barcode server calls.
 * Written from the callers in this repository.
 */
open module com.guicedee.activitymaster.fsdm.client {
    requires transitive com.guicedee.guicedinjection;
    requires transitive org.hibernate.reactive.core;
    requires transitive io.smallrye.mutiny;
    requires static lombok;

    exports com.guicedee.activitymaster.fsdm.client.services;
    exports com.guicedee.activitymaster.fsdm.client.services.administration;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;
    exports com.guicedee.activitymaster.fsdm.client.services.systems;
    exports com.guicedee.activitymaster.fsdm.client.services.classifications;
}
