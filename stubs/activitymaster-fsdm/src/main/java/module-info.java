/**
 * Stand-in for ActivityMaster: enterprises, systems, events and event types kept in PostgreSQL through Hibernate
 * Reactive, and the registration of every IActivityMasterSystem at start. Written from the callers in this repository.
 */
open module com.guicedee.activitymaster.fsdm {
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires io.vertx.sql.client.pg;
    requires com.ongres.scram.client;
    requires org.hibernate.orm.core;
    requires jakarta.persistence;

    exports com.guicedee.activitymaster.fsdm;

    uses com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;
    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with com.guicedee.activitymaster.fsdm.ActivityMasterModule;
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with com.guicedee.activitymaster.fsdm.ActivityMasterPostStartup;
}
