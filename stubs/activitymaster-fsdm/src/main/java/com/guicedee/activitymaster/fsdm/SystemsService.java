package com.guicedee.activitymaster.fsdm;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: systems in table am_system, one per name and enterprise, registered once with a token.
 */
@Singleton
public class SystemsService implements ISystemsService<SystemsService> {
    record Systems(UUID getId, String getName, UUID getToken, boolean registered) implements ISystems<Systems, Systems> {
    }

    @Override
    public Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name, String description, UUID... identityToken) {
        return session.createNativeQuery("""
                              insert into am_system (id, enterprise_id, name, description) values (:id, :enterprise, :name, :description)
                              on conflict (enterprise_id, name) do nothing""")
                      .setParameter("id", UUID.randomUUID())
                      .setParameter("enterprise", enterprise.getId())
                      .setParameter("name", name)
                      .setParameter("description", description)
                      .executeUpdate()
                      .chain(() -> findSystem(session, enterprise, name));
    }

    @Override
    public Uni<ISystems<?, ?>> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system) {
        return session.createNativeQuery("update am_system set registered = true, token = coalesce(token, :token) where id = :id")
                      .setParameter("token", UUID.randomUUID())
                      .setParameter("id", system.getId())
                      .executeUpdate()
                      .chain(() -> findSystem(session, enterprise, system.getName()));
    }

    @Override
    public Uni<ISystems<?, ?>> findSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name) {
        return session.createNativeQuery("select id, token, registered from am_system where enterprise_id = :enterprise and name = :name", Object[].class)
                      .setParameter("enterprise", enterprise.getId())
                      .setParameter("name", name)
                      .getSingleResultOrNull()
                      .map(row -> row == null ? null : new Systems((UUID) row[0], name, (UUID) row[1], (Boolean) row[2]));
    }
}
