-- Stand-in ActivityMaster tables, and the seed that stands for what the shed's other programs registered:
-- enterprise PelbeTo and its registered system GraderSystem with a token.
create table if not exists am_enterprise (
    id   uuid primary key,
    name varchar not null unique
);
create table if not exists am_system (
    id            uuid primary key,
    enterprise_id uuid    not null references am_enterprise,
    name          varchar not null,
    description   varchar,
    token         uuid,
    registered    boolean not null default false,
    unique (enterprise_id, name)
);
create table if not exists am_event (
    id        uuid primary key,
    system_id uuid        not null references am_system,
    type      varchar     not null,
    created   timestamptz not null default now()
);
create table if not exists am_event_type (
    id             uuid primary key,
    event_id       uuid    not null references am_event,
    classification varchar not null,
    type           varchar not null,
    value          varchar
);
create index if not exists am_event_type_value on am_event_type (type, value);

insert into am_enterprise (id, name) values ('6f1c2b1e-0a4d-4c1e-9d7a-3a5b8e2f0c01', 'PelbeTo') on conflict (name) do nothing;
insert into am_system (id, enterprise_id, name, description, token, registered)
select '6f1c2b1e-0a4d-4c1e-9d7a-3a5b8e2f0c02', id, 'GraderSystem', 'The graders of the packing shed', '6f1c2b1e-0a4d-4c1e-9d7a-3a5b8e2f0c03', true
from am_enterprise where name = 'PelbeTo'
on conflict (enterprise_id, name) do nothing;
