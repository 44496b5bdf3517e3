/**
 * Declares the barcode server module: it requires the serial-port, injection, Vert.x, MapStruct
 * and Activity Master modules, exports the boot, device and listener packages, and opens packages
 * to Guice, Vert.x and Jackson for reflective access. The four provides clauses register this
 * module's startup classes through ServiceLoader. That is how the injection context finds the
 * binder, the post-startup hook, the scan inclusion and the Activity Master system without any
 * direct reference to them.
 */
module za.co.pelbeto.barcode.server {
    requires za.co.pelbeto.constants;
    requires za.co.pelbeto.config;
    requires za.co.pelbeto.server;

    requires com.guicedee.activitymaster.cerialmaster;
    requires com.guicedee.activitymaster.cerialmaster.client;

    requires com.guicedee.guicedinjection;

    requires com.guicedee.vertx;
    requires org.mapstruct;
    requires com.guicedee.activitymaster.fsdm;
    requires static lombok;
    requires cache.api;
    requires java.desktop;
    requires za.co.pelbeto.client;
    requires com.guicedee.activitymaster.fsdm.client;

    exports za.co.pelbeto.barcode.server;
    exports za.co.pelbeto.barcode.server.devices;
    exports za.co.pelbeto.barcode.server.listeners;

    // The implementations package is opened but not exported, so Guice and fsdm can instantiate
    // its classes reflectively while other modules cannot compile against them.
    opens za.co.pelbeto.barcode.server.implementations to com.guicedee.activitymaster.fsdm, com.google.guice;

    opens za.co.pelbeto.barcode.server to com.google.guice, com.guicedee.vertx, com.fasterxml.jackson.databind;
    opens za.co.pelbeto.barcode.server.devices to com.google.guice, com.guicedee.vertx, com.fasterxml.jackson.databind;
    opens za.co.pelbeto.barcode.server.listeners to com.fasterxml.jackson.databind, com.google.guice, com.guicedee.activitymaster.fsdm, com.guicedee.vertx;

    provides com.guicedee.guicedinjection.interfaces.IGuiceModule with za.co.pelbeto.barcode.server.implementations.BarcodeServerBinder;
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with za.co.pelbeto.barcode.server.implementations.BarcodeServerQueuesPostStartup;
    provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions with za.co.pelbeto.barcode.server.implementations.BarcodePackagesScanInclude;
    provides com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem with za.co.pelbeto.barcode.server.implementations.BarcodeServerCraftSystem;

}
