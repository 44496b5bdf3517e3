#!/usr/bin/env bash
# Starts PostgreSQL if it is down, creates the role and database the settings default to, and applies in order the
# stand-ins' SQL and the barcode server's own. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
read -r version cluster port status < <(pg_lsclusters --no-header | awk '{print $1, $2, $3, $4}' | head -n 1)
if [ "$status" != "online" ]; then
    # A postmaster killed a moment ago can linger unreaped, and its socket lock then stops the start: drop that lock.
    lock=/var/run/postgresql/.s.PGSQL.$port.lock
    if [ -f "$lock" ] && [ "$(ps -o stat=,comm= -p "$(head -n 1 "$lock")" | awk '$1 !~ /^Z/ {print $2}')" != postgres ]; then
        rm -f "$lock"
    fi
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
