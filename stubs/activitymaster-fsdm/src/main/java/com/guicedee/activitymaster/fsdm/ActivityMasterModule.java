package com.guicedee.activitymaster.fsdm;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import io.vertx.core.Vertx;
import org.hibernate.cfg.Configuration;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactiveServiceRegistryBuilder;
import org.hibernate.reactive.vertx.VertxInstance;

/**
 * Stand-in: binds the services under their raw and wildcard keys, and the session factory on the bound Vertx, for
 * the database named by DB_URL, DB_USER and DB_PASSWORD (system properties or environment).
 */
public class ActivityMasterModule extends AbstractModule implements IGuiceModule<ActivityMasterModule> {
    @Override
    protected void configure() {
        bind(IEnterpriseService.class).to(EnterpriseService.class);
        bind(new TypeLiteral<IEnterpriseService<?>>() {}).to(EnterpriseService.class);
        bind(ISystemsService.class).to(SystemsService.class);
        bind(new TypeLiteral<ISystemsService<?>>() {}).to(SystemsService.class);
        bind(IEventService.class).to(EventService.class);
        bind(new TypeLiteral<IEventService<?>>() {}).to(EventService.class);
    }

    @Provides
    @Singleton
    Mutiny.SessionFactory sessionFactory(Vertx vertx) {
        Configuration configuration = new Configuration();
        configuration.setProperty("jakarta.persistence.jdbc.url", setting("DB_URL", "jdbc:postgresql://localhost:5432/barcodes"));
        configuration.setProperty("jakarta.persistence.jdbc.user", setting("DB_USER", "barcodes"));
        configuration.setProperty("jakarta.persistence.jdbc.password", setting("DB_PASSWORD", "barcodes"));
        return configuration.buildSessionFactory(new ReactiveServiceRegistryBuilder()
                                                         .applySettings(configuration.getProperties())
                                                         .addService(VertxInstance.class, (VertxInstance) () -> vertx)
                                                         .build())
                            .unwrap(Mutiny.SessionFactory.class);
    }

    private static String setting(String name, String fallback) {
        return System.getProperty(name, System.getenv().getOrDefault(name, fallback));
    }
}
