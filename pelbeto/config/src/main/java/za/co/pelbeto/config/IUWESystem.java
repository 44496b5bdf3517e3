package za.co.pelbeto.config;

import java.util.UUID;

/**
 * The farm, packing shed and packing session this program works for, from the settings FARM_ID, PACKSHED_ID and
 * PACKING_SESSION_ID (system properties or environment); an unset one is null.
 */
public interface IUWESystem {
    default UUID getSystemFarmId() {
        return setting("FARM_ID");
    }

    default UUID getSystemPackingShedId() {
        return setting("PACKSHED_ID");
    }

    default UUID getSystemPackingSessionId() {
        return setting("PACKING_SESSION_ID");
    }

    private static UUID setting(String name) {
        // A system property takes precedence; the environment variable is read only when the
        // property is unset.
        String value = System.getProperty(name, System.getenv(name));
        // A blank value counts as unset. A value that is not a UUID throws
        // IllegalArgumentException on every call.
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }
}
