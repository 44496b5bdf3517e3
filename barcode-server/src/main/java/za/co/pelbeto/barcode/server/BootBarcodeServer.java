/*
 * Entry point that turns off HTTP and HTTPS through system properties, then builds the Guice
 * injection context.
 */
package za.co.pelbeto.barcode.server;

import com.guicedee.guicedinjection.GuiceContext;

public class BootBarcodeServer {

    public static void main(String[] args) {
        // Both properties are set before inject so that they are already present when the context
        // starts.
        System.setProperty("HTTP_ENABLED", "false");
        System.setProperty("HTTPS_ENABLED", "false");
        GuiceContext.instance()
                    .inject();

    }
}
