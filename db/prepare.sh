#!/usr/bin/env bash
# Starts PostgreSQL if it is down, creates the role and database the settings default to, and applies in order the
# stand-ins' SQL and the barcode server's own. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
read -r version cluster status < <(pg_lsclusters --no-header | awk '{print $1, $2, $4}' | head -n 1)
if [ "$status" != "online" ]; then
    pg_ctlcluster "$version" "$cluster" start
fi
as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
[ "$(as_postgres "select 1 from pg_roles where rolname = 'barcodes'")" = 1 ] ||
    as_postgres "create role barcodes login password 'barcodes'"
[ "$(as_postgres "select 1 from pg_database where datname = 'barcodes'")" = 1 ] ||
    as_postgres "create database barcodes owner barcodes"
for sql in stubs/activitymaster-fsdm/src/main/resources/activitymaster.sql \
           stubs/cerialmaster/src/main/resources/cerialmaster.sql \
           barcode-server/src/main/resources/barcodes.sql; do
    PGPASSWORD=barcodes psql -q -h localhost -U barcodes -d barcodes -v ON_ERROR_STOP=1 -f "$sql"
done
