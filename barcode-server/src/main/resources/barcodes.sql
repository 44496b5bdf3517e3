-- The barcode server's own data: the scanners configured for the packing shed, and the barcodes already received
-- (the values of ActivityMaster's BarcodeReceived event types).
create table if not exists scanners (
    com_port  integer primary key,
    flow      varchar,
    connected boolean
);
create or replace view received_barcodes (value) as
select value from am_event_type where type = 'BarcodeReceived';
