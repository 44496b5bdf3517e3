/*
 * Declares the lookup of a farm with its packing shed; when no other binding is given, Guice uses
 * FarmService through @ImplementedBy.
 */
package za.co.pelbeto.server.services;

import com.google.inject.ImplementedBy;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * Reads the farms of the packing shed.
 */
@ImplementedBy(FarmService.class)
public interface IFarmService<J extends IFarmService<J>> {
    Uni<Farm> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);
}
