-- Stand-in CerialMaster table: the COM port connections of each system.
create table if not exists cerial_connection (
    system_id     uuid    not null references am_system,
    com_port      integer not null,
    com_port_type varchar not null,
    flow          varchar,
    status        varchar not null,
    primary key (system_id, com_port, com_port_type)
);
