package com.guicedee.activitymaster.cerialmaster;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.enumerations.FlowType;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in: connections in table cerial_connection, one per system, port and type.
 */
@Singleton
public class CerialMasterService implements ICerialMasterService<CerialMasterService> {
    @Override
    public Uni<ComPortConnection<?>> addOrUpdateConnection(Mutiny.Session session, ComPortConnection<?> connection, ISystems<?, ?> system, UUID... identityToken) {
        return session.createNativeQuery("""
                              insert into cerial_connection (system_id, com_port, com_port_type, flow, status)
                              values (:system, :port, :type, cast(:flow as varchar), :status)
                              on conflict (system_id, com_port, com_port_type) do update set flow = excluded.flow, status = excluded.status""")
                      .setParameter("system", system.getId())
                      .setParameter("port", connection.getComPort())
                      .setParameter("type", connection.getComPortType().name())
                      .setParameter("flow", connection.getFlow() == null ? null : connection.getFlow().name())
                      .setParameter("status", connection.getComPortStatus().name())
                      .executeUpdate()
                      .replaceWith(connection);
    }

    @Override
    public Uni<ComPortConnection<?>> getScannerPortConnection(Mutiny.Session session, Integer comPort, IEnterprise<?, ?> enterprise) {
        return session.createNativeQuery("""
                              select c.flow, c.status from cerial_connection c join am_system s on s.id = c.system_id
                              where s.enterprise_id = :enterprise and c.com_port = :port and c.com_port_type = :type""", Object[].class)
                      .setParameter("enterprise", enterprise.getId())
                      .setParameter("port", comPort)
                      .setParameter("type", ComPortType.Scanner.name())
                      .getResultList()
                      .map(rows -> {
                          if (rows.isEmpty()) {
                              return null;
                          }
                          ComPortConnection<?> connection = new ComPortConnection<>();
                          connection.setComPort(comPort);
                          connection.setComPortType(ComPortType.Scanner);
                          connection.setFlow(rows.getFirst()[0] == null ? null : FlowType.valueOf((String) rows.getFirst()[0]));
                          connection.setComPortStatus(ComPortStatus.valueOf((String) rows.getFirst()[1]));
                          return connection;
                      });
    }
}
