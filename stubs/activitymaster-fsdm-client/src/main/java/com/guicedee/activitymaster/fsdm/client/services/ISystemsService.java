package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: creates, registers and finds the systems of an enterprise.
 */
public interface ISystemsService<J extends ISystemsService<J>> {
    /**
     * The named system of the enterprise, created when it does not exist yet.
     */
    Uni<ISystems<?, ?>> create(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name, String description, UUID... identityToken);

    /**
     * Marks the system registered and gives it its identity token.
     */
    Uni<ISystems<?, ?>> registerNewSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, ISystems<?, ?> system);

    /**
     * The named system of the enterprise, or a null item.
     */
    Uni<ISystems<?, ?>> findSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise, String name);
}
