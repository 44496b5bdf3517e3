package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: a type attached to an event, with a value.
 */
public interface IEventType<J extends IEventType<J>> {
    void setValue(String value);

    Uni<Void> update(Mutiny.Session session, ISystems<?, ?> system, UUID... identityToken);
}
