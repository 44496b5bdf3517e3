package com.guicedee.activitymaster.fsdm;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEventType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: events in table am_event, and their types with values in am_event_type.
 */
@Singleton
public class EventService implements IEventService<EventService> {
    record Event(UUID id) implements IEvent<Event, Event> {
        @Override
        public Uni<IEventType<?>> findEventType(Mutiny.Session session, String classification, String type, String value, ISystems<?, ?> system, UUID... identityToken) {
            return session.createNativeQuery("select id from am_event_type where event_id = :event and classification = :classification and type = :type", UUID.class)
                          .setParameter("event", id)
                          .setParameter("classification", classification)
                          .setParameter("type", type)
                          .getSingleResultOrNull()
                          .chain(found -> found != null ? Uni.createFrom().item(new EventType(found, value)) : insert(session, classification, type, value));
        }

        private Uni<IEventType<?>> insert(Mutiny.Session session, String classification, String type, String value) {
            EventType eventType = new EventType(UUID.randomUUID(), value);
            return session.createNativeQuery("insert into am_event_type (id, event_id, classification, type, value) values (:id, :event, :classification, :type, cast(:value as varchar))")
                          .setParameter("id", eventType.id)
                          .setParameter("event", id)
                          .setParameter("classification", classification)
                          .setParameter("type", type)
                          .setParameter("value", value)
                          .executeUpdate()
                          .replaceWith(eventType);
        }
    }

    static final class EventType implements IEventType<EventType> {
        private final UUID id;
        private String value;

        EventType(UUID id, String value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public Uni<Void> update(Mutiny.Session session, ISystems<?, ?> system, UUID... identityToken) {
            return session.createNativeQuery("update am_event_type set value = cast(:value as varchar) where id = :id")
                          .setParameter("value", value)
                          .setParameter("id", id)
                          .executeUpdate()
                          .replaceWithVoid();
        }
    }

    @Override
    public Uni<IEvent<?, ?>> createEvent(Mutiny.Session session, String eventType, ISystems<?, ?> system, UUID... identityToken) {
        Event event = new Event(UUID.randomUUID());
        return session.createNativeQuery("insert into am_event (id, system_id, type) values (:id, :system, :type)")
                      .setParameter("id", event.id())
                      .setParameter("system", system.getId())
                      .setParameter("type", eventType)
                      .executeUpdate()
                      .replaceWith(event);
    }
}
