/*
 * Starts the scanner on one COM port in answer to a "StartScannerComPort" event, using the port
 * settings stored on the current farm's packing shed. Inside one transaction it resolves
 * enterprise, system and token, and loads the farm using the system farm id. It then finds the
 * shed scanner whose port matches the message and passes port and flow to startComPortReactive on
 * RegisterComPortScannerListener. The message is answered "success", or failed with code 500 and
 * the error text.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;

public class StartScannerListener extends DefaultBarcodeListener {

    private static final Logger log = LogManager.getLogger(StartScannerListener.class);

    /**
     * Completes the transaction first, then replies. Any failure from the lookup or the start,
     * including an unknown port, becomes a 500 failure.
     */
    @VertxEventDefinition("StartScannerComPort")
    public Uni<Void> handleStartScannerComPort(Message<UWEServerMessage> message) {

        log.info("🔌 Start scanner COM port event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            
            log.debug("🏛️ Processing start scanner COM port with session: {}", session.hashCode());



            return processStartScannerComPort(session, serverMessage);
        })
        .onItem().invoke(() -> {

            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process start scanner COM port event: {}", err.getMessage(), err);
            message.fail(500, "StartScannerComPort - " + err.getMessage());
        });
    }
    
    private Uni<Void> processStartScannerComPort(Mutiny.Session session, UWEServerMessage message) {

        log.debug("🔄 Processing start scanner COM port with session: {}", session.hashCode());

        try {
            Map<String, Object> data = message.getData();
            // "comPort" must be an Integer. A missing entry throws NullPointerException on
            // unboxing and another type throws ClassCastException; the catch below returns either
            // as a failed Uni.
            int comPort = (Integer) data.get("comPort");

            
            log.debug("🔍 Processing COM port: {}", comPort);


            
            // Get farm using reactive service
            IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

            // The farm comes from the system's configured farm id, not from the message.
            UUID farmId = getSystemFarmId();
            
            // Get enterprise, system, and token reactively
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
            
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise -> {


                        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system -> {


                                    return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                            .chain(token -> {


                                                // getFarm needs the system and token resolved above.
                                                return farmService.getFarm(session, farmId, system, token);
                                            });
                                });
                    })
                    .chain(farm -> {


                        PackingShed<?> packingShed = farm.getSystemPackingShed();
                        
                        // Find the scanner for the specified COM port and start it
                        return Uni.createFrom().<Void>deferred(() -> {

                            boolean found = false;
                            for (UWEGraderScannerDefinition scanner : packingShed.getScanners()) {
                                if (comPort == scanner.getComPort()) {
                                    log.info("🔌 Starting scanner on COM port: {} with flow: {}", comPort, scanner.getFlow());

                                    RegisterComPortScannerListener scannerListener = IGuiceContext.get(RegisterComPortScannerListener.class);

                                    // The stored flow is applied only if startComPortReactive
                                    // creates a new connection. A port that already has a scanner
                                    // is just reconnected.
                                    return scannerListener.startComPortReactive(session, comPort, scanner.getFlow()).replaceWithVoid();
                                }
                                }
                            return Uni.createFrom().<Void>failure(new IllegalStateException("Scanner not found on COM port: " + comPort));

                        }).chain(() -> {


                                    log.info("✅ Successfully processed start scanner COM port: {}", comPort);
                                    return Uni.createFrom().voidItem();

                        });
                    })
                    .onFailure().invoke(err -> {
                        // Only logs; the failure still propagates to the handler, which logs it
                        // again and fails the message.
                        log.error("❌ Error processing start scanner COM port: {}", err.getMessage(), err);
                        
                    });
                    
        } catch (Exception e) {
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
}
