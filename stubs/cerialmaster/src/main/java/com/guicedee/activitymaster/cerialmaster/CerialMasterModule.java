package com.guicedee.activitymaster.cerialmaster;

import com.google.inject.AbstractModule;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

/**
 * Stand-in: binds the CerialMaster service.
 */
public class CerialMasterModule extends AbstractModule implements IGuiceModule<CerialMasterModule> {
    @Override
    protected void configure() {
        bind(ICerialMasterService.class).to(CerialMasterService.class);
    }
}
