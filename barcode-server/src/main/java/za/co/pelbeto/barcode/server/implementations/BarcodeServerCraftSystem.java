/*
 * Registers the barcode server as an Activity Master system. registerSystem creates the system
 * record, then looks it up and registers it, all within the caller's Mutiny session. The other
 * lifecycle hooks return completed empty results and totalTasks reports zero, so registration is
 * the only work this class performs. getSystemName and getSystemDescription supply the name and
 * description stored on creation.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterDefaultSystem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Registers the barcode server system with Activity Master for each enterprise.
 */
@Log4j2
public class BarcodeServerCraftSystem
    extends ActivityMasterDefaultSystem<BarcodeServerCraftSystem>
    implements IActivityMasterSystem<BarcodeServerCraftSystem>
{

  /**
   * The name getSystemName returns.
   */
  public static final String BarcodeServerCraftName = "BarcodeServerCraftSystem";

  /**
   * Used both to create and to register the system. It stays null until Guice injects this
   * instance, so registerSystem only works on an instance Guice has built.
   */
  @Inject
  private ISystemsService<?> systemsService;

  /**
   * Creates the ServerCraft System for Activity Master
   *
   * @param session    Mutiny Session for database operations
   * @param enterprise The enterprise context
   * @return ISystems instance for ServerCraft System
   */

  public Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise)
  {
    log.info("\ud83d\ude80 Registering ServerCraft System for enterprise: '{}'", enterprise.getName());
    log.debug("\ud83d\udccb Creating ServerCraft System with session: {}", session.hashCode());

    // create receives an empty UUID array. call waits for the lookup and registration to finish
    // but keeps the created system as the emitted item. A failure in either step is logged and
    // still reaches the caller, because onFailure().invoke does not recover from it.
    return systemsService
        .create(session, enterprise, getSystemName(),
            getSystemDescription(), new UUID[0])
        .invoke(system -> log.debug("\u2705 Created ServerCraft System: '{}' with session: {}",
            system.getName(), session.hashCode()))
        .call(() -> getSystem(session, enterprise)
            .chain(sys -> systemsService.registerNewSystem(session, enterprise, sys))
            .invoke(() -> log.debug("\u2705 Registered system: {}", getSystemName()))
            .replaceWithVoid()
        )
        .onItem().invoke(s -> log.info("\ud83c\udf89 Successfully registered ServerCraft System for enterprise: '{}'",
            enterprise.getName()))
        .onFailure().invoke(error -> log.error( "\u274c Failed to create/register ServerCraft System: '{}' with session {}: {}",
           getSystemName(), session.hashCode(), error.getMessage(), error));
  }

  @Override
  public Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise)
  {
    // Nothing to create here; completes immediately with a null item.
    return Uni.createFrom().voidItem();
  }

  @Override
  public Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise)
  {
    return Uni.createFrom().voidItem();
  }

  @Override
  public int totalTasks()
  {
    // Zero, matching the two hooks above, which do no work.
    return 0;
  }

  public String getSystemName()
  {
    return BarcodeServerCraftName;
  }

  public String getSystemDescription()
  {
    return "This system handles the messaging to and from for the Graders";
  }

  public Integer sortOrder()
  {
    // The position of this system relative to the sortOrder values of other systems.
    return 555;
  }

}
