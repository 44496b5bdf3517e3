/**
 * Exports the settings package and requires no other module.
 */
module za.co.pelbeto.config {
    exports za.co.pelbeto.config;
}
