package com.guicedee.activitymaster.fsdm.client.services.administration;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in: the process-wide ActivityMaster settings.
 */
@Getter
@Setter
public class ActivityMasterConfiguration {
    private static final ActivityMasterConfiguration configuration = new ActivityMasterConfiguration();

    private String applicationEnterpriseName;

    public static ActivityMasterConfiguration get() {
        return configuration;
    }
}
