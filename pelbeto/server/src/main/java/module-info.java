/**
 * Passes the client, config and ActivityMaster modules on to its readers, and opens services to
 * Guice.
 */
module za.co.pelbeto.server {
    requires transitive za.co.pelbeto.client;
    requires transitive za.co.pelbeto.config;
    requires transitive com.guicedee.activitymaster.fsdm.client;

    exports za.co.pelbeto.server.services;
    opens za.co.pelbeto.server.services to com.google.guice;
}
