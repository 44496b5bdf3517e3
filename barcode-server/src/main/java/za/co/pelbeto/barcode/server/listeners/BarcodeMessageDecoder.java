/*
 * Turns raw strings from a scanner port into Barcode objects and publishes them to the duplicate
 * check. The handler passes the string to processBarcode, which drops strings shorter than 17
 * characters, takes the first match of the scanner's barcode pattern, parses it, and publishes a
 * message carrying the barcode and this system's farm, packshed and packing session IDs. Short and
 * unmatched strings still produce a "success" reply; only a parse error fails the event.
 */
package za.co.pelbeto.barcode.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.barcode.server.devices.UWEGraderScanner;
import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
public class BarcodeMessageDecoder implements IUWESystem
{
    
    /**
     * Carries parsed barcodes to the "BarcodeDuplicateCheck" event.
     */
    @Inject
    @Named("BarcodeDuplicateCheck")
    private VertxEventPublisher<UWEServerMessage> barcodeDuplicateCheckPublisher;
    
    
    /**
     * Reactive event handler for raw barcode strings received from the port.
     */
    @VertxEventDefinition("BarcodeReceived")
    public Uni<Void> handleBarcodeReceived(Message<String> message) {
        log.trace("📥 Barcode received event for message: {}", message.body());
        
        // Process the message reactively
        return processBarcode(message.body())
                .onItem().invoke(() -> {
                    // The sender gets "success" even when the string was too short or did not
                    // match, because those paths also end in an empty item.
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process barcode: {}", err.getMessage(), err);
                    message.fail(500, "BarcodeReceived - " + err.getMessage());
                });
    }
    
    /**
     * Process the barcode event
     */
    private Uni<Void> processBarcode(String message) {
        log.trace("🔄 Processing barcode message: {}", message);
        
        // Validate barcode length
        if (message.length() < 17) {
            // Only shorter strings are dropped here; longer ones continue, and the pattern match
            // below picks out the barcode part.
            log.warn("⚠️ Invalid barcode found, not 17 characters long: {}", message);
            return Uni.createFrom().voidItem();
        }
        
        // Process the barcode using pattern matching
        String processedMessage = message;
        // find() returns the first match anywhere in the string, and group(0) is the whole match,
        // trimmed before parsing.
        Matcher matcher = UWEGraderScanner.barcodePattern.matcher(processedMessage);
        if (matcher.find()) {
            processedMessage = matcher.group(0);
            processedMessage = processedMessage.trim();
            
            try {
                Barcode barcode = Barcode.fromString(processedMessage);
                log.trace("✅ Successfully parsed barcode: {}", barcode);
                
                // Create a server message
                UWEServerMessage serverMessage = new UWEServerMessage();
                serverMessage.setFarmId(getSystemFarmId());
                serverMessage.setPackshedId(getSystemPackingShedId());
                // The packing session ID taken from this system's config is also stamped on the
                // barcode below as its scanned session.
                serverMessage.setPackingSessionId(getSystemPackingSessionId());
                serverMessage.getData().put("packInstructionFileNumber", barcode.getPackInstructionFileNumber());
                serverMessage.getData().put("barcode", barcode);
                // Marks the barcode as not to be printed.
                serverMessage.getData().put("dontPrint", true);
                // The batch date is the barcode's own generated date-time in ISO date-time format,
                // not the time of the scan.
                serverMessage.getData().put("barcodeBatchDate", barcode.getGeneratedDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
                
                // These setters run after the barcode was put into the data map, and they change
                // that same object before publish is called.
                barcode.setScannedSessionId(serverMessage.getPackingSessionId());
                barcode.setScannedDateTime(OffsetDateTime.now());
                
                // Publish to the duplicate check event
                log.trace("📤 Publishing barcode to duplicate check: {}", barcode);
                barcodeDuplicateCheckPublisher.publish(serverMessage);
                
                return Uni.createFrom().voidItem();
            } catch (Exception e) {
                log.error("❌ Failure reading barcode from parsed message string: {}", processedMessage, e);
                // A parse failure fails the Uni, so the handler answers the sender with code 500.
                return Uni.createFrom().failure(e);
            }
        } else {
            // An unmatched string is only logged; no message is published.
            log.error("❌ Invalid barcode from port: {}", processedMessage);
        }
        
        return Uni.createFrom().voidItem();
    }
}
