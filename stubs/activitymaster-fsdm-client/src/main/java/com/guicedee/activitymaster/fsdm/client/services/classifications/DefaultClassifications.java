package com.guicedee.activitymaster.fsdm.client.services.classifications;

/**
 * Stand-in: the classifications an event type may carry.
 */
public enum DefaultClassifications {
    NoClassification
}
