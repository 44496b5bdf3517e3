/*
 * Stops the scanner on one COM port in answer to a "StopScannerComPort" event. Inside a
 * transaction it calls stopComPortReactive on RegisterComPortScannerListener, then replies
 * "success" or fails the message with code 500.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;

public class StopScannerListener extends DefaultBarcodeListener {

    private static final Logger log = LogManager.getLogger(StopScannerListener.class);

    /**
     * Any failure, including a bad "comPort" value, is turned into a 500 reply with the error
     * text.
     */
    @VertxEventDefinition("StopScannerComPort")
    public Uni<Void> handleStopScannerComPort(Message<UWEServerMessage> message) {

        log.info("🛑 Stop scanner COM port event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            
            log.debug("🏛️ Processing stop scanner COM port with session: {}", session.hashCode());

            return processStopScannerComPort(session, serverMessage);
        })
        .onItem().invoke(() -> {

            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process stop scanner COM port event: {}", err.getMessage(), err);
            message.fail(500, "StopScannerComPort - " + err.getMessage());
        });
    }
    
    private Uni<Void> processStopScannerComPort(Mutiny.Session session, UWEServerMessage message) {

        log.debug("🔄 Processing stop scanner COM port with session: {}", session.hashCode());

        try {
            Map<String, Object> data = message.getData();
            // "comPort" must be an Integer. A missing entry or another type throws, and the catch
            // below turns that into a failed Uni.
            int comPort = (Integer) data.get("comPort");

            
            log.info("🔌 Stopping scanner on COM port: {}", comPort);
            
            // Get the scanner listener to stop the COM port
            RegisterComPortScannerListener scannerListener = IGuiceContext.get(RegisterComPortScannerListener.class);
            
            // stopComPortReactive completes normally even for an unknown port or a failed
            // disconnect. Those cases still log success here and are answered "success".
            return scannerListener.stopComPortReactive(session, comPort)
                    .onItem().invoke(() -> {

                        log.info("✅ Successfully stopped scanner on COM port: {}", comPort);
                    })
                    .onFailure().invoke(err -> {
                        log.error("❌ Error stopping scanner on COM port: {}", comPort, err);
                    });
                    
        } catch (Exception e) {
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
}
