package com.guicedee.activitymaster.fsdm;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Stand-in: in one transaction, gets or creates the configured enterprise, registers every IActivityMasterSystem
 * that is not registered yet, then runs the post-startup of each.
 */
public class ActivityMasterPostStartup implements IGuicePostStartup<ActivityMasterPostStartup> {
    private static final Logger log = LogManager.getLogger(ActivityMasterPostStartup.class);

    @Inject
    private Injector injector;
    @Inject
    private Mutiny.SessionFactory sessionFactory;
    @Inject
    private EnterpriseService enterpriseService;
    @Inject
    private SystemsService systemsService;

    @Override
    public List<Future<Boolean>> postLoad() {
        List<IActivityMasterSystem<?>> systems = ServiceLoader.load(IActivityMasterSystem.class).stream()
                                                              .<IActivityMasterSystem<?>>map(provider -> injector.getInstance(provider.type()))
                                                              .sorted(Comparator.comparing(IActivityMasterSystem::sortOrder))
                                                              .toList();
        String enterpriseName = ActivityMasterConfiguration.get().getApplicationEnterpriseName();
        Uni<Boolean> started = sessionFactory.withTransaction(session -> enterpriseService.getOrCreate(session, enterpriseName).chain(enterprise -> {
            Uni<Void> chain = Uni.createFrom().voidItem();
            for (IActivityMasterSystem<?> system : systems) {
                chain = chain.chain(() -> start(session, enterprise, system));
            }
            return chain;
        })).replaceWith(true);
        return List.of(Future.fromCompletionStage(started.subscribeAsCompletionStage()));
    }

    private Uni<Void> start(Mutiny.Session session, IEnterprise<?, ?> enterprise, IActivityMasterSystem<?> system) {
        return systemsService.findSystem(session, enterprise, system.getSystemName())
                                     .map(found -> found != null && ((SystemsService.Systems) found).registered())
                                     .chain(registered -> registered ? Uni.createFrom().voidItem()
                                             : system.registerSystem(session, enterprise)
                                                     .chain(() -> system.createDefaults(session, enterprise))
                                                     .invoke(() -> log.info("Registered {} for {}", system.getSystemName(), enterprise.getName())))
                                     .chain(() -> system.postStartup(session, enterprise));
    }

    @Override
    public Integer sortOrder() {
        return 500;
    }
}
