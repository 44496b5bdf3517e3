package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

/**
 * Stand-in: names the modules whose classes are scanned for event definitions and publishers.
 */
public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>> {
    Set<String> includeModules();
}
