package za.co.pelbeto.client.packshed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A packing shed and its scanners.
 */
@Data
public class PackingShed<J> {
    private UUID id;
    /**
     * Starts as an empty list rather than null, so scanners can be added straight away.
     */
    private List<UWEGraderScannerDefinition> scanners = new ArrayList<>();
}
