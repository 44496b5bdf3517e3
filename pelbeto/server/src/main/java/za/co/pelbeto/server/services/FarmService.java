/*
 * Builds a Farm for the given id whose system packing shed takes its id from the PACKSHED_ID
 * setting. The shed holds one scanner definition per row of table scanners, in ascending COM port
 * order.
 */
package za.co.pelbeto.server.services;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.IUWESystem;

/**
 * The farm with its system packing shed, whose scanners are the rows of table scanners.
 */
@Singleton
public class FarmService implements IFarmService<FarmService>, IUWESystem {
    @Override
    public Uni<Farm> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken) {
        // A row with a null flow, like port 7 in the tests, gives a definition with a null flow.
        return session.createNativeQuery("select com_port, flow from scanners order by com_port", Object[].class)
                      .getResultList()
                      .map(rows -> {
                          PackingShed<?> packingShed = new PackingShed<>();
                          packingShed.setId(getSystemPackingShedId());
                          for (Object[] row : rows) {
                              UWEGraderScannerDefinition scanner = new UWEGraderScannerDefinition();
                              // The casts hold only if the driver returns com_port as Integer and
                              // flow as String; otherwise they throw ClassCastException.
                              scanner.setComPort((Integer) row[0]);
                              scanner.setFlow((String) row[1]);
                              packingShed.getScanners().add(scanner);
                          }
                          Farm farm = new Farm();
                          farm.setId(farmId);
                          farm.setSystemPackingShed(packingShed);
                          return farm;
                      });
    }
}
