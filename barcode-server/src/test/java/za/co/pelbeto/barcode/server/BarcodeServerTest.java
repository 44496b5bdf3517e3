/*
 * Boots the barcode server once, with socat pseudo-terminal pairs standing in for scanners, then
 * checks it from outside. It sends requests on the Vert.x event bus, queues what the server
 * publishes through an outbound interceptor, runs native SQL, and writes lines into the scanner
 * end of each pair. Tests run in method-name order and share the server, its open ports and the
 * scanners rows, so later tests build on earlier ones. For example, j08 stops the port 5 that j07
 * registered, and j11 reconnects the port 7 that j06 disconnected.
 */
package za.co.pelbeto.barcode.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.pelbeto.barcode.server.devices.UWEGraderScanner;
import za.co.pelbeto.barcode.server.implementations.BarcodeServerCraftSystem;
import za.co.pelbeto.barcode.server.implementations.BarcodeServerQueuesPostStartup;
import za.co.pelbeto.barcode.server.listeners.BarcodeDuplicateCheckListener;
import za.co.pelbeto.barcode.server.listeners.DeleteScannerListener;
import za.co.pelbeto.barcode.server.listeners.RegisterComPortScannerListener;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Boots the server once, then acts as the shed's other programs: sends on the event bus, hears what the server
 * publishes, reads the database, and writes lines into socat scanners on COM ports 5 and 6.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BarcodeServerTest {
    /**
     * Fresh ids each run, set as system properties before boot, so published messages can be
     * checked against them.
     */
    static final UUID farm = UUID.randomUUID(), packshed = UUID.randomUUID(), packingSession = UUID.randomUUID();
    /**
     * Published bodies by address, filled by the interceptor and emptied, though not removed,
     * before each test.
     */
    static final Map<String, BlockingQueue<Object>> heard = new ConcurrentHashMap<>();
    static final List<Process> scanners = new ArrayList<>();
    /**
     * Random base for newBarcode, so a run is unlikely to repeat barcodes that a kept database
     * already holds; it always has nine digits.
     */
    static final long sequence = ThreadLocalRandom.current().nextLong(100_000_000L, 800_000_000L);
    /**
     * Barcodes handed out so far; each one is added to sequence.
     */
    static int used;
    static Path devices;
    static Vertx vertx;

    @BeforeAll
    static void boot() throws Exception {
        // Holds the pty links for both scanners.
        devices = Files.createTempDirectory("scanners");
        for (int port : new int[]{5, 6}) {
            // Each socat joins two raw ptys: the server opens ttyUSB<port>, and scan writes to
            // scanner<port>.
            scanners.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devices + "/ttyUSB" + port,
                    "pty,raw,echo=0,link=" + devices + "/scanner" + port).inheritIO().start());
            // start() returns before socat has made its links, so this waits until both exist.
            while (!Files.exists(devices.resolve("scanner" + port)) || !Files.exists(devices.resolve("ttyUSB" + port))) {
                Thread.sleep(50);
            }
        }
        // The prefix plus a port number names the ttyUSB links made above, e.g. <dir>/ttyUSB5.
        System.setProperty("SERIAL_DEVICE_PREFIX", devices + "/ttyUSB");
        // IUWESystem reads these settings from system properties before the environment.
        System.setProperty("FARM_ID", farm.toString());
        System.setProperty("PACKSHED_ID", packshed.toString());
        System.setProperty("PACKING_SESSION_ID", packingSession.toString());
        BootBarcodeServer.main(new String[0]);
        vertx = IGuiceContext.get(Vertx.class);
        // send() is true for point-to-point sends and requests, so only published messages are
        // queued; next() must still be called or delivery stops.
        vertx.eventBus().addOutboundInterceptor(context -> {
            if (!context.send()) {
                queue(context.message().address()).add(context.message().body());
            }
            context.next();
        });
        // Port 5 has flow None for j07 and j09, and port 7 has a null flow for the DeleteScanner
        // tests; the upsert reconnects rows left disconnected in a kept database, and port 9 stays
        // absent.
        count("insert into scanners (com_port, flow, connected) values (5, 'None', true), (7, null, true) on conflict (com_port) do update set connected = true");
    }

    @BeforeEach
    void forgetEarlierMessages() {
        // Clears contents but keeps each queue, which the interceptor and queue() share.
        heard.values().forEach(Collection::clear);
    }

    @AfterAll
    static void end() {
        scanners.forEach(Process::destroy);
    }

    @Test
    void j01StartConsumesTheAddressesAndAnnouncesTheScannerPorts() throws Exception {
        // "short" holds no barcode yet still gets success, which also shows the BarcodeReceived
        // consumer is up.
        assertEquals("success", request("BarcodeReceived", "short"));
        // Reruns the first post-startup step and waits for it, so its StartScannerComPorts
        // announcement lands in the queue.
        IGuiceContext.get(BarcodeServerQueuesPostStartup.class).postLoad().getFirst().toCompletionStage().toCompletableFuture().get();
        UWEServerMessage announced = heard("StartScannerComPorts", m -> true);
        assertTrue(announced.getData().isEmpty());
    }

    @Test
    void j02CraftSystemIsRegisteredOnceForTheEnterprise() throws Exception {
        // Counts registered craft systems under the enterprise named by
        // BootConfigServer.applicationName.
        String registered = """
                select count(*) from am_system s join am_enterprise e on e.id = s.enterprise_id
                where e.name = 'PelbeTo' and s.name = 'BarcodeServerCraftSystem' and s.registered""";
        assertEquals(1, count(registered));
        // Unmarking and then registering again must leave one registered row, not two.
        count("update am_system set registered = false where name = 'BarcodeServerCraftSystem'");
        BarcodeServerCraftSystem system = IGuiceContext.get(BarcodeServerCraftSystem.class);
        IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
        IGuiceContext.get(Mutiny.SessionFactory.class)
                     .withTransaction(session -> enterprises.getEnterprise(session, "PelbeTo").chain(enterprise -> system.registerSystem(session, enterprise)))
                     .await().atMost(Duration.ofSeconds(20));
        assertEquals(1, count(registered));
    }

    @Test
    void j03DecoderSendsTheBarcodeToTheDuplicateCheck() throws Exception {
        // The prefix "xx " checks that the decoder finds a barcode inside other text.
        String barcode = newBarcode();
        assertEquals("success", request("BarcodeReceived", "xx " + barcode));
        UWEServerMessage check = heard("BarcodeDuplicateCheck", carrying(barcode));
        // Digits 7–12 of "250314123456…" give "123456", and digits 1–6 give 2025-03-14 at
        // midnight.
        assertEquals("123456", check.getData().get("packInstructionFileNumber"));
        assertEquals("2025-03-14T00:00:00", check.getData().get("barcodeBatchDate"));
        assertEquals(true, check.getData().get("dontPrint"));
        assertEquals(farm, check.getFarmId());
        assertEquals(packingSession, check.getPackingSessionId());
    }

    @Test
    void j03DecoderRejectsImpossibleDatesAndIgnoresWhatHoldsNoBarcode() throws Exception {
        // Month 02, day 31 does not exist, so decoding fails with 500; the ten-digit line is
        // shorter than the thirteen digits Barcode's pattern needs, so it counts as no barcode.
        assertEquals(500, failure("BarcodeReceived", "250231123456000001").failureCode());
        assertEquals("success", request("BarcodeReceived", "2503141234"));
        assertEquals("success", request("BarcodeReceived", "no barcode in this line"));
        silent("BarcodeDuplicateCheck", m -> true);
    }

    @Test
    void j04NewBarcodeIsRecordedAndSentOnWithTheMessageFields() throws Exception {
        String barcode = newBarcode();
        // check sets no farm or packshed, yet both arrive on GetBarcodeBatchId from the server's
        // own settings.
        assertEquals("success", request("BarcodeDuplicateCheck", check(barcode)));
        UWEServerMessage batch = heard("GetBarcodeBatchId", carrying(barcode));
        assertEquals("123456", batch.getData().get("packInstructionFileNumber"));
        assertEquals("2025-03-14T00:00:00", batch.getData().get("barcodeBatchDate"));
        assertEquals(farm, batch.getFarmId());
        assertEquals(packshed, batch.getPackshedId());
        assertEquals(packingSession, batch.getPackingSessionId());
        assertEquals(1, count("select count(*) from received_barcodes where value = ?1", barcode));
        // A second check of the same barcode still succeeds but publishes nothing.
        assertEquals("success", request("BarcodeDuplicateCheck", check(barcode)));
        silent("GetBarcodeBatchId", carrying(barcode));
    }

    @Test
    void j04CacheEvictsTheOldestAndTheDatabaseCatchesWhatItDropped() throws Exception {
        List<String> barcodes = new ArrayList<>();
        // 201 barcodes, one more than the test's name implies the cache holds, so the oldest falls
        // out.
        for (int i = 0; i < 201; i++) {
            barcodes.add(newBarcode());
            request("BarcodeDuplicateCheck", check(barcodes.getLast()));
        }
        String oldest = barcodes.getFirst(), next = barcodes.get(1), newest = barcodes.getLast();
        // silent scans the whole queue, so only what is published after this point should count.
        queue("GetBarcodeBatchId").clear();
        // The oldest is no longer cached, so only the database can mark it a duplicate.
        request("BarcodeDuplicateCheck", check(oldest));
        silent("GetBarcodeBatchId", carrying(oldest));
        // Removes the event-type rows that hold these barcodes as values: newest must then be
        // caught from memory alone, while next, the second oldest, is in neither place and is
        // published again.
        count("delete from am_event_type where value in (?1, ?2)", next, newest);
        request("BarcodeDuplicateCheck", check(newest));
        silent("GetBarcodeBatchId", carrying(newest));
        request("BarcodeDuplicateCheck", check(next));
        heard("GetBarcodeBatchId", carrying(next));
    }

    @Test
    void j04CheckThatFailsLeavesTheBarcodeToTheNextCheck() throws Exception {
        String barcode = newBarcode();
        // NOT VALID skips existing rows, so only new BarcodeReceived rows are refused; finally
        // drops the constraint even when the assertion fails, so later tests can still write.
        count("alter table am_event_type add constraint barcodes_held check (type <> 'BarcodeReceived') not valid");
        try {
            assertEquals(500, failure("BarcodeDuplicateCheck", check(barcode)).failureCode());
        } finally {
            count("alter table am_event_type drop constraint barcodes_held");
        }
        // The failed check recorded nothing, so the same barcode now counts as new.
        assertEquals("success", request("BarcodeDuplicateCheck", check(barcode)));
        heard("GetBarcodeBatchId", carrying(barcode));
    }

    @Test
    void j05DuplicateReceivedWritesNothing() throws Exception {
        // Counts every event row, so any write by the handler would show.
        long events = count("select count(*) from am_event");
        assertEquals("success", request("BarcodeDuplicateReceived", message("barcode", Map.of("generatedString", newBarcode()))));
        assertEquals(events, count("select count(*) from am_event"));
    }

    @Test
    void j06DeleteScannerDisconnectsItAndAnnouncesIt() throws Exception {
        // Port 7 was seeded connected; a message without comPort then fails with 500.
        assertEquals("success", request("DeleteScanner", message("comPort", 7)));
        assertEquals(1, count("select count(*) from scanners where com_port = 7 and not connected"));
        FarmIdentifiableAction<?> action = heard("FarmUpdate", a -> a.getFarmAction() == FarmAction.DeleteScannerAction);
        assertEquals(7, action.getServerMessage().getData().get("comPort"));
        assertEquals(500, failure("DeleteScanner", message()).failureCode());
    }

    @Test
    void j07RegisteredScannerPublishesItsLines() throws Exception {
        // Registering port 5 again succeeds, while port 8, with an unknown flow and no row, fails.
        assertEquals("success", request("RegisterScannerComPort", message("scanner", Map.of("comPort", 5, "flow", "None"))));
        FarmIdentifiableAction<?> status = heard("FarmUpdate", a -> a.getFarmAction() == FarmAction.AddScannerAction);
        assertEquals(5, status.getServerMessage().getData().get("comPort"));
        assertEquals("Running", status.getServerMessage().getData().get("newStatus"));
        assertLineFlows(5);
        assertEquals("success", request("RegisterScannerComPort", message("scanner", Map.of("comPort", 5, "flow", "None"))));
        assertEquals(500, failure("RegisterScannerComPort", message("scanner", Map.of("comPort", 8, "flow", "Sideways"))).failureCode());
    }

    @Test
    void j08StopClosesThePortAndForgetsIt() throws Exception {
        // Port 5 is open from j07; stopping it removes it from both static collections, so a
        // scanned line is not published.
        assertEquals("success", request("StopScannerComPort", message("comPort", 5)));
        assertFalse(RegisterComPortScannerListener.portScanners.containsKey(5) || RegisterComPortScannerListener.comPorts.contains(5));
        String unheard = newBarcode();
        scan(5, unheard);
        silent("BarcodeReceived", unheard::equals);
        // Stopping port 42, which was never open, still succeeds.
        assertEquals("success", request("StopScannerComPort", message("comPort", 42)));
    }

    @Test
    void j09StartOpensTheStoppedPortAgainAndReconnectsAnOpenOne() throws Exception {
        // Starting the stopped port reopens it, and starting it while open reconnects it; port 9
        // has no scanners row.
        assertEquals("success", request("StartScannerComPort", message("comPort", 5)));
        assertLineFlows(5);
        assertEquals("success", request("StartScannerComPort", message("comPort", 5)));
        assertLineFlows(5);
        ReplyException unconfigured = failure("StartScannerComPort", message("comPort", 9));
        assertEquals("StartScannerComPort - Scanner not found on COM port: 9", unconfigured.getMessage());
    }

    @Test
    void j10ScannerDeliversOnlyBarcodes() throws Exception {
        BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        // Opens port 6 directly, outside the server, and collects each delivered line as ASCII.
        UWEGraderScanner scanner = new UWEGraderScanner(6);
        scanner.setComPortRead((bytes, connection) -> lines.add(new String(bytes, StandardCharsets.US_ASCII)));
        scan(6, "hello");
        scan(6, "250314 123456 000001");
        // Spaces are removed, and "hello", written first, is not delivered; the short second poll
        // shows nothing else arrives.
        assertEquals("250314123456000001", lines.poll(5, TimeUnit.SECONDS));
        assertNull(lines.poll(300, TimeUnit.MILLISECONDS));
        UWEGraderScanner other = new UWEGraderScanner();
        other.setComPort(5);
        // Port 6 sorts after port 5.
        assertTrue(scanner.compareTo(other) > 0);
        // The test opened this port itself, so it closes it here.
        scanner.disconnect();
    }

    @Test
    void j11LegacyConsumeRunsTheSameProcessing() throws Exception {
        String barcode = newBarcode();
        // Calls the listeners directly instead of through the event bus.
        IGuiceContext.get(BarcodeDuplicateCheckListener.class).transactionalConsume(check(barcode));
        heard("GetBarcodeBatchId", carrying(barcode));
        // Reconnects the port 7 that j06 left disconnected.
        count("update scanners set connected = true where com_port = 7");
        IGuiceContext.get(DeleteScannerListener.class).consume(message("comPort", 7));
        // The lambda needs its parameter type because heard infers T from the predicate, and there
        // is no assignment target here.
        heard("FarmUpdate", (FarmIdentifiableAction<?> a) -> a.getFarmAction() == FarmAction.DeleteScannerAction);
        // consume does not wait for the database write, so this polls up to 50 × 100 ms, five
        // seconds in all.
        for (int tries = 0; tries < 50 && count("select count(*) from scanners where com_port = 7 and not connected") == 0; tries++) {
            Thread.sleep(100);
        }
        assertEquals(1, count("select count(*) from scanners where com_port = 7 and not connected"));
    }

    /**
     * Scanning a fresh barcode must publish the raw line on BarcodeReceived and then, after the
     * duplicate check, GetBarcodeBatchId.
     */
    static void assertLineFlows(int port) throws Exception {
        String barcode = newBarcode();
        scan(port, barcode);
        heard("BarcodeReceived", barcode::equals);
        heard("GetBarcodeBatchId", carrying(barcode));
    }

    static BlockingQueue<Object> queue(String address) {
        // computeIfAbsent on the ConcurrentHashMap makes one queue per address, atomically, so the
        // interceptor and readers share it.
        return heard.computeIfAbsent(address, published -> new LinkedBlockingQueue<>());
    }

    static Predicate<UWEServerMessage> carrying(String barcode) {
        // String.valueOf matches both a Barcode value, whose toString is its digits, and a String;
        // a missing key gives "null", which matches no barcode.
        return message -> barcode.equals(String.valueOf(message.getData().get("barcode")));
    }

    static void scan(int port, String line) throws Exception {
        // WRITE without CREATE requires the pty link to exist, and CRLF ends the line for the
        // scanner.
        Files.writeString(devices.resolve("scanner" + port), line + "\r\n", StandardOpenOption.WRITE);
    }

    static String newBarcode() {
        // Twelve fixed digits plus the counter: sequence 123456789 with used 0 gives
        // "250314123456123456789".
        return "250314123456" + (sequence + used++);
    }

    static UWEServerMessage check(String barcode) {
        // Carries the barcode as a Barcode object, plus a batch date and the packing session, but
        // no farm or packshed.
        UWEServerMessage message = message("barcode", Barcode.fromString(barcode), "barcodeBatchDate", "2025-03-14T00:00:00");
        return message.setPackingSessionId(packingSession);
    }

    /**
     * Takes alternating String keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException, and message() gives empty data.
     */
    static UWEServerMessage message(Object... data) {
        UWEServerMessage message = new UWEServerMessage();
        for (int i = 0; i < data.length; i += 2) {
            message.getData().put((String) data[i], data[i + 1]);
        }
        return message;
    }

    static Object request(String address, Object body) throws Exception {
        // Waits 20 seconds; a failure reply arrives as an ExecutionException that wraps a
        // ReplyException.
        return vertx.eventBus().request(address, body).toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS).body();
    }

    /**
     * Returns the failure reply; a success, timeout or other error becomes an AssertionError.
     */
    static ReplyException failure(String address, Object body) {
        try {
            request(address, body);
        } catch (ExecutionException e) {
            return (ReplyException) e.getCause();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(address + " did not fail");
    }

    /**
     * The next message on the address that matches, waiting up to five seconds.
     */
    @SuppressWarnings("unchecked")
    static <T> T heard(String address, Predicate<T> match) throws InterruptedException {
        // One deadline for the whole wait, so skipped messages share the five seconds; the
        // messages it skips are removed from the queue.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        for (Object body; (body = queue(address).poll(until - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (match.test((T) body)) {
                return (T) body;
            }
        }
        throw new AssertionError("Nothing matching on " + address);
    }

    @SuppressWarnings("unchecked")
    static <T> void silent(String address, Predicate<T> match) throws InterruptedException {
        // Waits half a second, then reads without removing, so it only proves nothing matched
        // within that window.
        Thread.sleep(500);
        assertTrue(queue(address).stream().noneMatch(body -> match.test((T) body)), "Published on " + address);
    }

    static long count(String query, Object... parameters) {
        return IGuiceContext.get(Mutiny.SessionFactory.class).withTransaction(session -> {
            var statement = session.createNativeQuery(query);
            for (int i = 0; i < parameters.length; i++) {
                statement.setParameter(i + 1, parameters[i]);
            }
            // A select gives its single count as a long, and any other statement, DDL included,
            // gives its affected row count; parameters bind as ?1, ?2 and so on.
            return query.startsWith("select") ? statement.getSingleResult().map(count -> ((Number) count).longValue())
                    : statement.executeUpdate().map(Integer::longValue);
        }).await().atMost(Duration.ofSeconds(20));
    }
}
