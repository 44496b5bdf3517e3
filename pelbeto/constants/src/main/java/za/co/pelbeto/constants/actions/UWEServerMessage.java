package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A message between the programs of the packing shed: the farm, packing shed and packing session it is about, and
 * its data.
 */
@Data
@Accessors(chain = true)
public class UWEServerMessage {
    private UUID farmId;
    private UUID packshedId;
    private UUID packingSessionId;
    /**
     * Starts as an empty mutable map, so addProperty and populate can put entries into it without
     * a check.
     */
    private Map<String, Object> data = new HashMap<>();
}
