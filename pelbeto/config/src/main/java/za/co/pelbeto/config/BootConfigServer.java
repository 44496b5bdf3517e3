package za.co.pelbeto.config;

/**
 * The packing shed's application settings.
 */
public class BootConfigServer {
    /**
     * The enterprise the shed's programs work in; the barcode server's binder names the same one.
     */
    public static String applicationName = "PelbeTo";
}
