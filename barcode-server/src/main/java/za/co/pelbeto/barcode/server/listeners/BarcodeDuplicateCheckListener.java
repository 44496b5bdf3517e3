/*
 * Filters scanned barcodes so that each new one is recorded once and then passed on for batching.
 * A scan arrives on the "BarcodeDuplicateCheck" event and is checked first against a static
 * in-memory list of recent barcodes, then against the received_barcodes table. Only a barcode
 * found in neither place gets a "BarcodeReceived" event with its generated string stored as the
 * event type value, and is then published on to "GetBarcodeBatchId". All database work for one
 * message runs in a single Hibernate Reactive transaction opened by the handler or by the legacy
 * consume method.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;

/**
 * Bound as a singleton, so every scan goes through one instance; the recent-barcode list is static
 * as well, so it is shared by any instance that does get created.
 */
@Log4j2
@Singleton
public class BarcodeDuplicateCheckListener extends DefaultBarcodeListener
{
    /**
     * Receives only barcodes that passed both duplicate checks and had their event created,
     * together with their pack instruction file number.
     */
    @Inject
    @Named("GetBarcodeBatchId")
    private VertxEventPublisher<UWEServerMessage> barcodeBatchEventPublisher;
    
    @Inject
    private IEnterpriseService<?> enterpriseService;
    
    @Inject
    private IEventService<?> eventService;
    
    /**
     * Recent barcodes as their toString() values, oldest first; an entry is added before the
     * database check and removed again if that check or the event creation fails.
     */
    private static final List<String> previousBarcodes;
    
    static
    {
        // Sized for the 200 entries the eviction in processBarcodeDuplicateCheck allows.
        previousBarcodes = new ArrayList<>(200);
    }
    
    /**
     * Reactive event handler for barcode duplicate checking
     */
    @VertxEventDefinition(value = "BarcodeDuplicateCheck",
            options = @VertxEventOptions(workerPool = "barcode-duplicate-pool",
                    worker = true,
                    workerPoolSize = 1,
                    batchMax = 10))
    public Uni<Void> handleBarcodeDuplicateCheck(Message<UWEServerMessage> message) {
        // Runs on the dedicated worker pool declared above (one worker, up to 10 messages per
        // batch); the reply is sent only after the whole transaction has finished.
        log.trace("🔍 Barcode duplicate check event received for message: {}", message.body());
        
        // Get the session factory for hibernate reactive
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // Process the message using hibernate reactive
        return sessionFactory.withTransaction((session) ->
        {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing barcode duplicate check with session: {}", session.hashCode());
            
            // Every outcome (duplicate in memory, duplicate in the database, or new barcode)
            // resolves to an empty item, so the sender sees "success" in each case and only errors
            // reach the failure branch.
            return processBarcodeDuplicateCheck(session, serverMessage);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process barcode duplicate check event: {}", err.getMessage(), err);
            // Any failure, including a missing or wrongly typed barcode, is returned to the sender
            // as code 500 with the error text.
            message.fail(500, "BarcodeDuplicateCheck - " + err.getMessage());
        });
    }
    
    /**
     * Process the barcode duplicate check within a hibernate reactive session
     */
    private Uni<Void> processBarcodeDuplicateCheck(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing barcode duplicate check with session: {}", session.hashCode());
        
        // A null barcode fails at toString() and a value that is not a Barcode fails at the cast;
        // both are caught below and turned into a failed Uni instead of being thrown.
        try {
            // Extract the message data
            Map<String, Object> data = message.getData();
            
            // Get the barcode from the message
            Barcode barcode = (Barcode) data.get("barcode");
            log.trace("🔍 Processing barcode: {}", barcode);
            
            // Check if we've seen this barcode in memory
            if (previousBarcodes.contains(barcode.toString())) {
                log.debug("🔄 Duplicate barcode found in memory cache: {}", barcode);
                return Uni.createFrom().voidItem();
            }
            
            // Manage the cache size
            if (previousBarcodes.size() > 199) {
                previousBarcodes.removeFirst();
            }
            
            // Add the barcode to the cache
            previousBarcodes.add(barcode.toString());
            
            // Check if the barcode exists in the database
            return checkExistingBarcode(session, barcode)
                    .chain(exists -> {
                        // A barcode already in the table is dropped without an event or a publish;
                        // it stays in the memory list, so repeats are caught there next time.
                        if (exists) {
                            log.trace("⚠️ Duplicate barcode found in database: {}", barcode);
                            return Uni.createFrom().voidItem();
                        } else {
                            log.trace("✅ Barcode is unique, creating event: {}", barcode);
                            return createBarcodeEvent(session, eventService, barcode, message);
                        }
                    })
                    .onFailure().invoke(err -> {
                        log.error("❌ Error processing barcode duplicate check: {}", err.getMessage(), err);
                        // Removing the entry lets a later retry of the same barcode reach the
                        // database check again instead of being treated as an in-memory duplicate.
                        previousBarcodes.remove(barcode.toString());
                    });
        } catch (Exception e) {
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            // Returning a failed Uni sends the error down the transaction's failure path, so the
            // handler replies with code 500.
            return Uni.createFrom().failure(e);
        }
    }
    
    /**
     * Check if a barcode already exists in the database
     */
    private Uni<Boolean> checkExistingBarcode(Mutiny.Session session, Barcode barcode) {
        log.trace("🔍 Checking if barcode exists in database: {}", barcode.getGeneratedString());
        
        // Counts rows whose value column equals the barcode's generated string; for example, a
        // count of 0 maps to false and leads to event creation, while a count of 1 or more maps to
        // true.
        String query = "select count(*) from received_barcodes where value = :value";
        
        return session.createNativeQuery(query, Long.class)
                .setParameter("value", barcode.getGeneratedString())
                .getSingleResult()
                .map(count -> count > 0)
                .onItem().invoke(exists -> {
                    if (exists) {
                        log.warn("🔍 Found existing barcode in database: {}", barcode.getGeneratedString());
                    } else {
                        log.trace("🔍 No existing barcode found in database: {}", barcode.getGeneratedString());
                    }
                });
    }
    
    /**
     * Create a barcode event in the system
     */
    private Uni<Void> createBarcodeEvent(Mutiny.Session session, IEventService<?> eventService, Barcode barcode, UWEServerMessage message) {
        log.debug("📝 Creating barcode event for: {}", barcode.getGeneratedString());
        
        // Each step needs the result of the one before: enterprise by application name, then the
        // "GraderSystem" system and its identity token, then the event, then its "BarcodeReceived"
        // event type.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> {
                    return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .chain(system -> {
                                return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(identityToken -> {
                                            log.trace("✅ Got system and token for GraderSystemName");
                                            return eventService.createEvent(session, "BarcodeReceived", system, identityToken)
                                                    .chain(event -> {
                                                        log.trace("✅ Created event, now adding event type");
                                                        return event.findEventType(
                                                                        session,
                                                                        DefaultClassifications.NoClassification.name(),
                                                                        "BarcodeReceived",
                                                                        null,
                                                                        system,
                                                                        identityToken)
                                                                .chain(eventType -> {
                                                                    log.trace("✅ Found event type, now setting value");
                                                                    // The barcode's generated string becomes the event
                                                                    // type's value and is saved with the update that
                                                                    // follows.
                                                                    eventType.setValue(barcode.getGeneratedString());
                                                                    return eventType.update(session, system, identityToken);
                                                                });
                                                    });
                                        });
                            })
                            .chain(() -> {
                                // This step runs only after the event type update has completed,
                                // so a barcode whose event could not be stored is never sent on to
                                // batching.
                                log.trace("📤 Publishing message to barcode batch event publisher");
                                UWEServerMessage serverMessage = new UWEServerMessage();
                                // Fields are copied from the message being checked only where
                                // the new message lacks them; the farm and packshed IDs are then
                                // set from the system config.
                                UweServerMessagePropagation.populate(message, serverMessage, PropagationPolicy.SET_IF_ABSENT);
                                // Farm and packshed IDs from this server's system config overwrite
                                // whatever was copied from the incoming message.
                                serverMessage.setFarmId(getSystemFarmId());
                                serverMessage.setPackshedId(getSystemPackingShedId());
                                serverMessage.getData().put("barcode", barcode);
                                serverMessage.getData().put("packInstructionFileNumber", barcode.getPackInstructionFileNumber());
                                // Publishing happens inside the open transaction, before it
                                // commits.
                                barcodeBatchEventPublisher.publish(serverMessage);
                                return Uni.createFrom().voidItem();
                            })
                            .onItem().invoke(() -> {
                                log.debug("✅ Successfully created barcode event for: {}", barcode.getGeneratedString());
                            })
                            .onFailure().invoke(err -> {
                                log.error("❌ Failed to create barcode event: {}", barcode.getGeneratedString(), err);
                            });
                });
    }
    
    /**
     * Legacy consume method, deprecated in favour of the reactive event handler
     */
    @Override
    public void consume(UWEServerMessage message) throws JsonProcessingException, ExecutionException, InterruptedException {
        // Starts the same transactional processing and subscribes to it; the method does not wait
        // for the result, and failures are only logged.
        log.warn("⚠️ Legacy consume method called - this method is deprecated");
        
        // Convert to reactive processing
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // Execute with reactive session and subscribe to trigger execution
        sessionFactory.withTransaction((session) -> {
                    log.debug("🏛️ Processing barcode duplicate check with session: {}", session.hashCode());
                    return processBarcodeDuplicateCheck(session, message);
                })
                .subscribe().with(
                        result -> log.trace("✅ Successfully processed barcode duplicate check"),
                        err -> log.error("❌ Failed to process barcode duplicate check", err)
                );
    }
    
    /**
     * No follow-up work is done after consume for this listener.
     */
    @Override
    public void consumeAfter() {
    }
}
