package za.co.pelbeto.client.packshed;

import lombok.Data;

/**
 * A scanner of a packing shed: its COM port and the flow control it is opened with.
 */
@Data
public class UWEGraderScannerDefinition {
    /**
     * An Integer rather than an int, so a null com_port is kept as null instead of failing to
     * unbox.
     */
    private Integer comPort;
    private String flow;
}
