/*
 * Handles scanner removal: given a COM port number, it marks that port's scanner as disconnected
 * in the scanners table and then publishes a DeleteScannerAction farm update for the port. The
 * update and the publish run inside one Hibernate Reactive transaction, opened either by the
 * "DeleteScanner" handler or by the legacy consume method. A failed database update is recovered
 * so the farm update is still published, while a missing or badly typed port fails the whole
 * event.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
public class DeleteScannerListener extends DefaultBarcodeListener
{
    /**
     * Receives a DeleteScannerAction carrying the COM port, whether or not the database update
     * succeeded.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;
    
    /**
     * Reactive event handler for delete scanner events
     */
    @VertxEventDefinition("DeleteScanner")
    public Uni<Void> handleDeleteScanner(Message<UWEServerMessage> message) {
        // The reply is sent only after the transaction finishes, and it reports failure only when
        // the port could not be read from the message.
        log.info("🔧 Delete scanner event received");
        
        // Get the session factory for hibernate reactive
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // Process the message using hibernate reactive
        return sessionFactory.withTransaction((session) ->
        {
            UWEServerMessage serverMessage = message.body();
            // The message body is read inside the transaction, so processing always runs within
            // the opened session.
            log.debug("🏛️ Processing delete scanner with session: {}", session.hashCode());
            
            return processDeleteScanner(session, serverMessage);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process delete scanner event: {}", err.getMessage());
            // Unlike the other listeners, only the error text is logged here, not the stack trace.
            message.fail(500, "DeleteScanner - " + err.getMessage());
        });
    }
    
    /**
     * Process the delete scanner within a hibernate reactive session
     */
    private Uni<Void> processDeleteScanner(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing delete scanner with session: {}", session.hashCode());
        
        try {
            // Extract the message data
            Map<String, Object> data = message.getData();
            // The value must be an Integer: a missing key throws a NullPointerException while
            // unboxing, and a Long or String throws a ClassCastException; both are caught below
            // and fail the event.
            int comPort = (int) data.get("comPort");
            
            log.info("🔌 Disconnecting scanner on COM port: {}", comPort);
            
            // Mark the scanner as disconnected with a native query
            String query = "UPDATE scanners SET connected = false WHERE com_port = :comPort";
            
            // Every row with this COM port is set to disconnected; if no row matches, the update
            // count is 0 and the farm update is still published.
            return session.createNativeQuery(query)
                    .setParameter("comPort", comPort)
                    .executeUpdate()
                    .chain(result -> {
                        log.debug("✅ Marked scanner as disconnected in database: {}", result);
                        
                        // Create farm action for reactive processing
                        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                        fia.setFarmAction(FarmAction.DeleteScannerAction);
                        fia.addProperty("comPort", comPort);
                        
                        // Publish the farm update action
                        log.trace("📤 Publishing farm update for delete scanner action");
                        // Publishing happens inside the open transaction, before it commits.
                        farmUpdatePublisher.publish(fia);
                        
                        log.info("✅ Successfully processed delete scanner for COM port: {}", comPort);
                        
                        return Uni.createFrom().voidItem();
                    })
                    .onFailure().recoverWithUni(err -> {
                        // Recovering turns the database error into an empty item, so the handler
                        // still replies "success" after this branch.
                        log.warn("⚠️ Failed to update scanner in database: {}", err.getMessage());
                        
                        // Still publish farm action if database update fails
                        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                        fia.setFarmAction(FarmAction.DeleteScannerAction);
                        fia.addProperty("comPort", comPort);
                        
                        farmUpdatePublisher.publish(fia);
                        
                        log.info("✅ Published delete scanner action despite database error");
                        
                        return Uni.createFrom().voidItem();
                    });
        } catch (Exception e) {
            log.error("❌ Error processing delete scanner: {}", e.getMessage());
            // Only errors from reading the message reach here; database errors are handled by the
            // recovery above.
            return Uni.createFrom().failure(e);
        }
    }
    
    /**
     * Legacy consume method, deprecated in favour of the reactive event handler
     */
    @Override
    public void consume(UWEServerMessage message) throws JsonProcessingException
    {
        // Starts the same transactional processing and subscribes to it; the result is not
        // returned to the caller.
        log.warn("⚠️ Legacy consume method called - this method is deprecated");
        
        // Convert to reactive processing
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // Execute with reactive session and subscribe to trigger execution
        sessionFactory.withTransaction((session) -> {
            log.debug("🏛️ Processing delete scanner with session: {}", session.hashCode());
            return processDeleteScanner(session, message);
        }).subscribe().with(
            result -> log.trace("✅ Successfully processed delete scanner"),
            err -> {
                log.error("❌ Failed to process delete scanner", err);
                // The error is rethrown inside the subscriber's failure callback, not as a checked
                // exception from consume.
                throw new RuntimeException(err);
            }
        );
    }
}
