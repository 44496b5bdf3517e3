/*
 * Registers serial-port barcode scanners from event-bus messages and manages their lifecycle
 * through two shared static registries: a set of claimed port numbers and a map from port number
 * to a live scanner object. A register request claims the port and records the connection through
 * the cerial master service, all inside one database transaction. It then routes status changes to
 * farm-update events and received bytes to barcode events, and opens the port.
 * startComPortReactive either builds a scanner from the stored or newly created connection, or
 * reconnects one already in the map. stopComPortReactive disconnects a scanner and releases both
 * registry entries through removeComPortRegistration.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.enumerations.FlowType;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.barcode.server.devices.UWEGraderScanner;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Singleton
public class RegisterComPortScannerListener
        extends DefaultBarcodeListener implements IUWESystem {

    private static final Logger log = LogManager.getLogger(RegisterComPortScannerListener.class);
    
    /**
     * Keyed by COM port number. An entry means startComPortReactive has built a scanner for that
     * port, and its presence makes later starts reconnect in place instead of rebuilding. Entries
     * are removed only by removeComPortRegistration.
     */
    public static Map<Integer, UWEGraderScanner> portScanners = new HashMap<>();

    /**
     * Receives one FarmIdentifiableAction for each status change reported by a registered scanner
     * port.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Receives the trimmed text of each read from a registered scanner port.
     */
    @Inject
    @Named("BarcodeReceived")
    private VertxEventPublisher<String> barcodeReceivedPublisher;

    /**
     * Used to run the status-change publishing through executeBlocking, which puts it on a worker
     * thread instead of the thread that delivers the callback.
     */
    @Inject
    private Vertx vertx;

    /**
     * Runs the whole registration in one transaction from the session factory. The reply is
     * "success" once the transaction completes, including when the port was already claimed and
     * nothing was done. Any failure is answered with code 500 and the error message.
     */
    @VertxEventDefinition("RegisterScannerComPort")
    public Uni<Void> handleRegisterScannerComPort(Message<UWEServerMessage> message) {

        log.info("🔌 Register scanner COM port event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            
            log.debug("🏛️ Processing register scanner COM port with session: {}", session.hashCode());


            return processRegisterScannerComPort(session, serverMessage);
        })
        .onItem().invoke(() -> {
            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process register scanner COM port event: {}", err.getMessage(), err);
            message.fail(500, "RegisterScannerComPort - " + err.getMessage());
        });
    }
    
    /**
     * Expects the message data to hold a "scanner" entry convertible to
     * UWEGraderScannerDefinition. Exceptions thrown while the reactive chain is being built come
     * back as a failed Uni rather than propagating to the caller.
     */
    private Uni<Void> processRegisterScannerComPort(Mutiny.Session session, UWEServerMessage message) {

        log.debug("🔄 Processing register scanner COM port with session: {}", session.hashCode());

        try {
            Map<String, Object> data = message.getData();
            ObjectMapper objectMapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
            // convertValue maps the raw "scanner" entry, usually a Map after JSON decoding, onto
            // the definition. A missing entry gives null, so the next line throws and the catch
            // below turns that into a failure.
            UWEGraderScannerDefinition scannerDefinition =
                    objectMapper.convertValue(data.get("scanner"), UWEGraderScannerDefinition.class);
            
            // A port number already in comPorts ends the request with an empty success. A repeated
            // registration therefore neither re-records the connection nor replaces its callbacks.
            if (comPorts.contains(scannerDefinition.getComPort())) {
                log.debug("⚠️ Not adding a scanner COM port which is already assigned: {}", scannerDefinition.getComPort());

                return Uni.createFrom().voidItem();
            }


            
            ComPortConnection<?> connection = new ComPortConnection();
            connection.setComPort(scannerDefinition.getComPort());
            connection.setComPortType(ComPortType.Scanner);
            // FlowType.valueOf needs the exact enum constant name, and any other non-empty text
            // throws IllegalArgumentException. That happens before the port is claimed, so
            // comPorts is left unchanged.
            if (!Strings.isNullOrEmpty(scannerDefinition.getFlow())) {
                connection.setFlow(FlowType.valueOf(scannerDefinition.getFlow()));
                log.debug("🔧 COM Port [{}] Flow Control - {}", scannerDefinition.getComPort(), scannerDefinition.getFlow());
            }
            // The port is claimed before any database work, and released again if a later step fails.
            comPorts.add(connection.getComPort());

            log.trace("✅ Added new scanner COM port: {}", connection.getComPort());

            // Get the cerial master service
            ICerialMasterService<?> cerialMasterService = IGuiceContext.get(ICerialMasterService.class);

            // Use reactive chaining to get enterprise, system, token, and create connection
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);


            // Resolves the enterprise by application name, then the "GraderSystem" system and its
            // token under that enterprise, because addOrUpdateConnection needs both to persist the
            // connection. A failure anywhere before the start step, such as a missing enterprise
            // or a failed save, releases the port claim through the onFailure handler at the end
            // of this chain.
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise -> {


                        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system -> {


                                    return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                            .chain(token -> {


                                                return cerialMasterService.addOrUpdateConnection(session, connection, system, token)
                                                        .chain(result -> {


                                                            // Get or create com port connection using direct call
                                                            ComPortConnection<?> comPortConnection = ComPortConnection.getOrCreate(connection.getComPort(), connection.getComPortType());

                                                            // The callbacks go on the shared connection returned
                                                            // by getOrCreate for this port and type, not on the
                                                            // local connection object. Each status change
                                                            // publishes AddScannerAction with the new status
                                                            // text and the port number, tagged with the current
                                                            // farm, packing shed and packing session ids.
                                                            comPortConnection.setComPortStatusUpdate((changedConnection, comPortStatusEnum) -> {
                                                                // Only the publish side effect matters here, so the
                                                                // supplier returns null.
                                                                vertx.executeBlocking(() -> {

                                                                    log.debug("Scanner Com Port Status Update - " + changedConnection.getComPort() + " - " + comPortStatusEnum);

                                                                    FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(new UWEServerMessage()
                                                                            .setFarmId(getSystemFarmId())
                                                                            .setPackshedId(getSystemPackingShedId())
                                                                            .setPackingSessionId(getSystemPackingSessionId()))
                                                                            .setFarmAction(FarmAction.AddScannerAction);

                                                                    fia.getServerMessage().getData().put("newStatus", comPortStatusEnum.toString());
                                                                    fia.getServerMessage().getData().put("comPort", changedConnection.getComPort());
                                                                    farmUpdatePublisher.publish(fia);
                                                                    return null;
                                                                });

                                                            });

                                                            comPortConnection.setComPortRead((bytes, cerialPortConnection) -> {

                                                                log.debug("Scanner Com Port Read - " + connection.getComPort());

                                                                // Bytes are decoded with the platform default
                                                                // charset and trimmed, so "ABC123" followed by a
                                                                // carriage return and line feed is published as
                                                                // "ABC123". Each read callback publishes on its own,
                                                                // so a code that arrives over two reads becomes two
                                                                // messages.
                                                                barcodeReceivedPublisher.publish(new String(bytes).trim());
                                                            });

                                                            // The status is set on the local connection object
                                                            // before the port is opened.
                                                            connection.setComPortStatus(ComPortStatus.Offline);


                                                            // A failed start is recovered here: it is logged,
                                                            // the status becomes GeneralException and the chain
                                                            // still succeeds. The port therefore stays claimed
                                                            // in comPorts and the request is still answered
                                                            // "success".
                                                            return startComPortReactive(session, connection.getComPort())
                                                                    .onFailure().recoverWithItem(err -> {
                                                                        log.error("❌ Unable to start COM port: {}", connection.getComPort(), err);
                                                                        connection.setComPortStatus(ComPortStatus.GeneralException);
                                                                        return connection;
                                                                    });
                                                        });
                                            });
                                });
                    })
                    .onFailure().invoke(err -> comPorts.remove(connection.getComPort()))
                    .replaceWithVoid();
        } catch (Exception e) {
            // Catches synchronous errors such as a missing "scanner" entry or an unknown flow
            // name.
            log.error("❌ Error extracting data from message: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
    
    /**
     * Port numbers claimed by registration. processRegisterScannerComPort adds a number before its
     * database work. It is removed by removeComPortRegistration or by a failed registration chain.
     * A number can be here with no entry in portScanners, for example when the start step failed
     * before a scanner was stored.
     */
    public static final Set<Integer> comPorts = new HashSet<>();
    
    /**
     * Closes and forgets the stored scanner for a port, if there is one, then always releases the
     * port claim; for an unknown port only the claim is removed. An open port is flushed, its data
     * listener cleared, then closed and disconnected in that order. The monitor is ended whether
     * or not the port was open.
     */
    public static void removeComPortRegistration(int comPort) {


        if(portScanners.containsKey(comPort)) {
            UWEGraderScanner port = portScanners.get(comPort);
            if (port.getConnectionPort().isOpen()) {
                port.getConnectionPort().flushIOBuffers();
                port.getConnectionPort().flushDataListener();
                port.getConnectionPort().closePort();
                port.disconnect();
            }
            port.getMonitor().end();
            portScanners.remove(comPort);

        }
        comPorts.remove(comPort);
    }
    
    /**
     * Takes one of two paths depending on whether portScanners already holds a scanner for the
     * port. Without one, it reads the stored connection for this enterprise, creating and
     * recording a new scanner connection if none exists, then builds a scanner from the shared
     * connection, stores it and connects. With one, it reconnects the existing scanner in place.
     * flowControl is read only when a new connection is created, and only its first element.
     */
    public Uni<ComPortConnection<?>> startComPortReactive(Mutiny.Session session, Integer comPort, String... flowControl) {

        log.info("🔌 Starting COM port: {}", comPort);


        ICerialMasterService<?> cerialMasterService = IGuiceContext.get(ICerialMasterService.class);
        
        if(!portScanners.containsKey(comPort)) {
            IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);


            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .onFailure().invoke(err -> {
                        log.error("Can't get enterprise", err);
                    })
                    .chain(enterprise -> {


                        // A null result means nothing is stored for this port, which selects the
                        // creation path below.
                        return cerialMasterService.getScannerPortConnection(session, comPort, enterprise)
                                .chain(cpc -> {


                                    if (cpc == null) {
                                        log.debug("🔄 No existing COM port connection, creating new one");
                                        ComPortConnection<?> newConn = new ComPortConnection<>();
                                        newConn.setComPort(comPort);
                                        newConn.setComPortType(ComPortType.Scanner);

                                        // An unrecognised flow name is ignored here, leaving the
                                        // connection's default flow, whereas the register path
                                        // fails on one.
                                        if (flowControl != null && flowControl.length > 0 && !Strings.isNullOrEmpty(flowControl[0])) {
                                            try {
                                                newConn.setFlow(FlowType.valueOf(flowControl[0]));
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        // Nested chaining: system -> token -> addOrUpdate -> build scanner
                                        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                        .chain(token -> cerialMasterService.addOrUpdateConnection(session, newConn, system, token)
                                                                .chain(ignored -> {


                                                                    // getOrCreate yields the shared in-memory connection
                                                                    // for this port and type, which the scanner wraps.
                                                                    ComPortConnection<?> cn = ComPortConnection.getOrCreate(newConn.getComPort(), newConn.getComPortType());


                                                                    UWEGraderScanner scanner = UWEGraderScanner.from(cn);
                                                                    scanner.setConnectionPort(cn.getConnectionPort());
                                                                    portScanners.put(cn.getComPort(), scanner);
                                                                    return Uni.createFrom().item(cn);
                                                                })
                                                        )
                                                );
                                    } else {
                                        // The stored connection supplies only port and type;
                                        // getOrCreate returns the shared in-memory connection for
                                        // that pair.
                                        return Uni.createFrom().item(ComPortConnection.getOrCreate(cpc.getComPort(), cpc.getComPortType()));
                                    }
                                })
                                .onFailure().invoke(err -> {
                                    log.error("Can't get scanner com port", err);
                                })
                                .chain(cpc -> {
                                    // Common final step for both branches. It builds a scanner
                                    // from the shared connection, stores it under the requested
                                    // port, replacing any entry put by the creation path, and
                                    // connects the connection.
                                    ComPortConnection<?> cn = ComPortConnection.getOrCreate(cpc.getComPort(), cpc.getComPortType());


                                    UWEGraderScanner scannerPortConnection = UWEGraderScanner.from(cn);
                                    portScanners.put(comPort, scannerPortConnection);
                                    cn.connect();
                                    return Uni.createFrom().item(cn);
                                });
                    });
        }
        else{
            // The supplier runs at subscription. The sequence flush, disconnect if open, connect
            // and flush again clears anything buffered across the reconnect. Every Throwable is
            // logged and swallowed, so this path always emits a null item and never fails.
            return Uni.createFrom().item(() -> {


                UWEGraderScanner scannerPortConnection = portScanners.get(comPort);
                try {
                    scannerPortConnection.getConnectionPort().flushIOBuffers();
                    if (scannerPortConnection.getConnectionPort().isOpen()) {
                        scannerPortConnection.disconnect();
                    }
                    scannerPortConnection.connect();
                    scannerPortConnection.getConnectionPort().flushIOBuffers();
                } catch (Throwable e) {
                    log.error("❌ Unable to start COM port: {}", comPort, e);
                }
                return null;
            }).chain(() -> Uni.createFrom().nullItem());
        }
    }

    /**
     * The session is not used, and the work runs at subscription. It completes with void in every
     * case. An unknown port only logs a warning and leaves comPorts unchanged. A known port is
     * disconnected, with errors only logged, and then fully released through
     * removeComPortRegistration.
     */
    public Uni<Void> stopComPortReactive(Mutiny.Session session, Integer comPort) {

        log.info("🛑 Stopping COM port: {}", comPort);
        return Uni.createFrom().item(() -> {

            UWEGraderScanner scannerPortConnection = portScanners.get(comPort);
            if (scannerPortConnection != null) {
                log.debug("🔄 Found scanner port connection for COM port: {}", comPort);
                

                
                try {
                    if (scannerPortConnection.getConnectionPort().isOpen()) {

                        log.debug("🔌 Disconnecting COM port: {}", comPort);
                        scannerPortConnection.disconnect();
                    }
                } catch (Exception e) {
                    log.error("❌ Unable to stop COM port: {}", comPort, e);
                }

                
                removeComPortRegistration(comPort);
                log.info("✅ Successfully stopped COM port: {}", comPort);

            } else {
                log.warn("⚠️ No scanner port connection found for COM port: {}", comPort);

            }
            return null;
        }).chain(() -> Uni.createFrom().voidItem());
    }
}
