package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: looks up a system of an enterprise and its identity token.
 */
public interface IActivityMasterService {
    static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise) {
        ISystemsService<?> systemsService = IGuiceContext.get(ISystemsService.class);
        return systemsService.findSystem(session, enterprise, systemName)
                             .onItem().ifNull().failWith(() -> new IllegalStateException("No system " + systemName + " in " + enterprise.getName()));
    }

    static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise) {
        return getISystem(session, systemName, enterprise).map(ISystems::getToken);
    }
}
