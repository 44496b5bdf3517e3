package za.co.pelbeto.client.barcodes;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A carton barcode: digits, of which the first six are the date it was generated (yyMMdd), the next six the pack
 * instruction file number, and the rest the carton's sequence.
 */
@Getter
@Setter
@NoArgsConstructor
public class Barcode {
    /**
     * At least 13 digits: six date, six file number, then one or more sequence digits.
     */
    private static final Pattern format = Pattern.compile("(\\d{6})(\\d{6})\\d+");

    private String generatedString;
    private LocalDateTime generatedDateTime;
    private String packInstructionFileNumber;
    private UUID scannedSessionId;
    private OffsetDateTime scannedDateTime;

    /**
     * Reads a barcode, spaces ignored; throws when it is not one or its date does not exist.
     */
    public static Barcode fromString(String scanned) {
        // Only spaces are dropped, so tabs or dashes make the match fail. A null input throws
        // NullPointerException.
        String digits = scanned.replace(" ", "");
        Matcher matcher = format.matcher(digits);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a barcode: " + scanned);
        }
        Barcode barcode = new Barcode();
        barcode.setGeneratedString(digits);
        // Years are read as 2000 to 2099, so "240315" becomes 2024-03-15. BASIC_ISO_DATE is
        // strict, so a day that does not exist, such as 240230, throws DateTimeParseException.
        barcode.setGeneratedDateTime(LocalDate.parse("20" + matcher.group(1), DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay());
        barcode.setPackInstructionFileNumber(matcher.group(2));
        return barcode;
    }

    @Override
    public String toString() {
        // Gives the digits without spaces, so fromString of this value reads the same barcode
        // back.
        return generatedString;
    }
}
