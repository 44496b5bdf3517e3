/*
 * Adds this module's name to the injection scan's module inclusions, so the classes in the barcode
 * server packages are picked up when the context scans.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class BarcodePackagesScanInclude implements IGuiceScanModuleInclusions<BarcodePackagesScanInclude> {
    @Override
    public @NotNull Set<String> includeModules() {
        Set<String> out = new HashSet<>();
        out.add("za.co.pelbeto.barcode.server");
        return out;
    }
}
