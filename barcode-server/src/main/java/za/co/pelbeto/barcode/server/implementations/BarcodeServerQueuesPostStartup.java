/*
 * After the injection context starts, publishes one new UWEServerMessage through the Vert.x
 * publisher named StartScannerComPorts. The hook reports its own sort order of 1000.
 */
package za.co.pelbeto.barcode.server.implementations;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.vertx.VertxEventPublisher;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

public class BarcodeServerQueuesPostStartup implements IGuicePostStartup<BarcodeServerQueuesPostStartup>, IUWESystem
{

  @Inject
  @Named("StartScannerComPorts")
  private VertxEventPublisher<UWEServerMessage> startServerComPortsPublisher;
  @Inject
  private Vertx vertx;

  @Override
  public List<Future<Boolean>> postLoad()
  {
    // The publish runs on a Vert.x worker thread through executeBlocking. The single returned
    // future completes with true once publish returns, or fails if publish throws.
    return List.of(vertx.executeBlocking(() -> {
      startServerComPortsPublisher.publish(new UWEServerMessage());
      return true;
    }));
  }

  @Override
  public Integer sortOrder()
  {
    return 1000;
  }
}
