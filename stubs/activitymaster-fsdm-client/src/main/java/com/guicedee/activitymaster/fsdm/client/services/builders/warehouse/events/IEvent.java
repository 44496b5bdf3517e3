package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: a recorded event.
 */
public interface IEvent<J extends IEvent<J, Q>, Q> {
    /**
     * The event's type of this classification and name, added with the given value when the event does not have it.
     */
    Uni<IEventType<?>> findEventType(Mutiny.Session session, String classification, String type, String value, ISystems<?, ?> system, UUID... identityToken);
}
