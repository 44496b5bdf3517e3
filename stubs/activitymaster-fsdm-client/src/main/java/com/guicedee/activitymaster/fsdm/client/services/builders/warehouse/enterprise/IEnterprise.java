package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

import java.util.UUID;

/**
 * Stand-in: an enterprise.
 */
public interface IEnterprise<J extends IEnterprise<J, Q>, Q> {
    UUID getId();

    String getName();
}
