package com.guicedee.activitymaster.fsdm.client.services.administration;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in: base of a system, finding its own record by its name.
 */
public abstract class ActivityMasterDefaultSystem<J extends ActivityMasterDefaultSystem<J>> implements IActivityMasterSystem<J> {
    public Uni<ISystems<?, ?>> getSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        return IActivityMasterService.getISystem(session, getSystemName(), enterprise);
    }
}
