package za.co.pelbeto.barcode.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Handles "BarcodeDuplicateReceived" events; a duplicate is only logged, nothing is written.
 */
@Log4j2
public class BarcodeDuplicateSaveListener extends DefaultBarcodeListener
{
    /**
     * Reactive event handler for barcode duplicate received events.
     */
    @VertxEventDefinition("BarcodeDuplicateReceived")
    public Uni<Void> handleBarcodeDuplicateReceived(Message<UWEServerMessage> message) {
        log.info("🔍 Barcode duplicate received event for message: {}", message.body());
        
        // Get the session factory for hibernate reactive
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // Process the message using hibernate reactive
        return sessionFactory.withTransaction((session) -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing barcode duplicate with session: {}", session.hashCode());
            
            return processBarcodeDuplicate(session, serverMessage);
        }).onItem().invoke(() -> {
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process barcode duplicate event: {}", err.getMessage(), err);
            message.fail(500, "BarcodeDuplicateReceived - " + err.getMessage());
        });
    }
    
    /**
     * Process the barcode duplicate event within a hibernate reactive session
     */
    private Uni<Void> processBarcodeDuplicate(Mutiny.Session session, UWEServerMessage message) {
        log.debug("🔄 Processing barcode duplicate with session: {}", session.hashCode());
        
        try {
            // Extract the message data
            Map<String, Object> data = message.getData();
            
            // Convert the weird raw type map to an actual barcode object
            Barcode barcode = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .convertValue(data.get("barcode"), Barcode.class);
                    
            log.info("⚠️ Duplicate barcode detected: {}", barcode);
            
            // Increment the duplicate count
            return incrementDuplicateCount(session, message, barcode)
                    .onItem().invoke(() -> {
                        log.trace("✅ Successfully processed duplicate barcode: {}", barcode);
                    })
                    .onFailure().invoke(err -> {
                        log.error("❌ Error processing duplicate barcode: {}", err.getMessage(), err);
                    });
        } catch (Exception e) {
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
    
    /**
     * Increment the duplicate count for a barcode
     */
    private Uni<Void> incrementDuplicateCount(Mutiny.Session session, UWEServerMessage message, Barcode barcode) {
        log.debug("📊 Would increment duplicate count for barcode: {}", barcode);
        
        // No counter is stored yet; the duplicate is only logged
        log.warn("⚠️ Duplicate Barcode: {}", barcode);
        
        return Uni.createFrom().voidItem();
    }
}
