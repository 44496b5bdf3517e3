package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

import java.util.UUID;

/**
 * Stand-in: a system of an enterprise, with the identity token it acts under.
 */
public interface ISystems<J extends ISystems<J, Q>, Q> {
    UUID getId();

    String getName();

    UUID getToken();
}
