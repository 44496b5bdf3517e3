package com.guicedee.activitymaster.fsdm;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: enterprises in table am_enterprise.
 */
@Singleton
public class EnterpriseService implements IEnterpriseService<EnterpriseService> {
    record Enterprise(UUID getId, String getName) implements IEnterprise<Enterprise, Enterprise> {
    }

    @Override
    public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name) {
        return session.createNativeQuery("select id from am_enterprise where name = :name", UUID.class)
                      .setParameter("name", name)
                      .getSingleResultOrNull()
                      .onItem().ifNull().failWith(() -> new IllegalStateException("No enterprise " + name))
                      .map(id -> new Enterprise(id, name));
    }

    Uni<IEnterprise<?, ?>> getOrCreate(Mutiny.Session session, String name) {
        return session.createNativeQuery("insert into am_enterprise (id, name) values (:id, :name) on conflict (name) do nothing")
                      .setParameter("id", UUID.randomUUID())
                      .setParameter("name", name)
                      .executeUpdate()
                      .chain(() -> getEnterprise(session, name));
    }
}
