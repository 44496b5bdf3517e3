package za.co.pelbeto.client.farms;

import java.util.UUID;

import lombok.Data;

import za.co.pelbeto.client.packshed.PackingShed;

/**
 * A farm and the packing shed this system works for.
 */
@Data
public class Farm {
    private UUID id;
    /**
     * The generated equals and hashCode include the shed and its scanner list.
     */
    private PackingShed<?> systemPackingShed;
}
