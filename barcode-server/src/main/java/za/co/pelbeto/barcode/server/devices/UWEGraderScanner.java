/*
 * Represents a serial barcode scanner port built on the generic serial connection. Each scanner
 * gets a byte listener configured with newline as the message terminator, an allowed-character set
 * and barcodePattern. A scanner is created in one of two ways: directly from a port number, which
 * connects at once, or by copying an existing connection through ScannerMapper in from. Instances
 * sort and print by their com port number.
 */
package za.co.pelbeto.barcode.server.devices;

import com.guicedee.cerial.CerialPortConnection;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.implementations.DataSerialPortBytesListener;
import com.guicedee.guicedinjection.representations.ICopyable;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class UWEGraderScanner extends CerialPortConnection<UWEGraderScanner> implements ICopyable<UWEGraderScanner>, Comparable<UWEGraderScanner> {

    /**
     * Allows optional whitespace between most digits and matches, in order: a 2, a digit from 1 to
     * 5, a two-digit value 01 to 12, a two-digit value 01 to 31, twelve digits, and up to three
     * more digits. For example, 230715 followed by twelve digits fits.
     */
    public static final Pattern barcodePattern = Pattern.compile("\\s*?2\\s*?[1-5]\\s*?(\\s*?0\\s*?[1-9]|\\s*?1[0-2])\\s*?(\\s*?0\\s*?[1-9]|\\s*?[12]\\s*?[0-9]|\\s*?3[01])\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\s*?\\d\\d?\\d?\\d?");

    /**
     * The connection must be non-null, because a null makes the mapper return null and leads to
     * the RuntimeException. afterConnect runs on the copy first, then a fresh listener replaces
     * the one copied from the source, so the scanner parses with this class's pattern and
     * character set.
     */
    public static UWEGraderScanner from(CerialPortConnection<?> comPortConnection) {
        var scanner = ScannerMapper.INSTANCE.toScanner(comPortConnection);
        if (scanner != null) {
            scanner.afterConnect();
            scanner.setSerialPortMessageListener(new DataSerialPortBytesListener(new char[]{'\n'}, scanner.getConnectionPort(), scanner)
                                                         .setPatternMatch(barcodePattern)
                                                         .setAllowedChars(getAlphabeticAndNumericCharacters())
                                                         .setMode(DataSerialPortBytesListener.Mode.All));
            return scanner;
        }
        throw new RuntimeException("Could not convert connection to scanner - " + comPortConnection);
    }

    /**
     * Used by the mapper; sets no port and does not connect.
     */
    public UWEGraderScanner() {
        setComPortType(ComPortType.Scanner);
    }

    /**
     * Sets the port at 9600 baud and calls connect on the result of setSerialPortMessageListener,
     * so the listener is attached before the port opens.
     */
    public UWEGraderScanner(int comPort) {
        super(comPort, BaudRate.$9600, 60);
        setComPortType(ComPortType.Scanner);
        setSerialPortMessageListener(new DataSerialPortBytesListener(new char[]{'\n'}, getConnectionPort(), this)
                                             .setPatternMatch(barcodePattern)
                                             .setAllowedChars(getAlphabeticAndNumericCharacters())
                                             .setMode(DataSerialPortBytesListener.Mode.All))
                .connect();
    }


    /**
     * Orders by com port number, for example port 3 before port 7; two scanners on the same port
     * compare as equal.
     */
    public int compareTo(UWEGraderScanner o) {
        return Integer.compare(getComPort(), o.getComPort());
    }

    @Override
    public String toString() {
        return "Scanner " + getComPort();
    }

    /**
     * Builds a new set on each call holding 64 characters: 26 upper-case letters, 26 lower-case
     * letters, 10 digits, plus '*' and '#'. Whitespace and the newline terminator are not in it.
     */
    public static Set<Character> getAlphabeticAndNumericCharacters() {
        Set<Character> characters = new HashSet<>();
        // Uppercase letters
        for (char c = 'A'; c <= 'Z'; c++) {
            characters.add(c);
        }

        // Lowercase letters
        for (char c = 'a'; c <= 'z'; c++) {
            characters.add(c);
        }

        // Numeric characters
        for (char c = '0'; c <= '9'; c++) {
            characters.add(c);
        }

        // Special characters
        characters.add('*');
        characters.add('#');

        return characters;
    }

}
