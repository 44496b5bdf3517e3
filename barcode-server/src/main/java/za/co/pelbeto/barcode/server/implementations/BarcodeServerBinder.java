/*
 * Guice private module that makes no bindings. Its configure step only sets the Activity Master
 * enterprise name on the shared configuration, so that value is set whenever the injector is
 * built.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.google.inject.PrivateModule;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

@SuppressWarnings("rawtypes")
public class BarcodeServerBinder
        extends PrivateModule
        implements IGuiceModule<BarcodeServerBinder> {
    @SuppressWarnings("rawtypes")
    @Override
    protected void configure() {
        ActivityMasterConfiguration.get().setApplicationEnterpriseName("PelbeTo");

    }
}
