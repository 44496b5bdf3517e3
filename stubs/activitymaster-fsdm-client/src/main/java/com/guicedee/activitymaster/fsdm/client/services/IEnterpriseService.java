package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: finds an enterprise by name; fails when there is none.
 */
public interface IEnterpriseService<J extends IEnterpriseService<J>> {
    Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name);
}
