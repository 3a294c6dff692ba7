#!/bin/sh
# Stops what parse-server/start.sh started: parse-server (by its pid file) and the throwaway
# PostgreSQL cluster under target/servers/pg. Run from the project root: sh parse-server/stop.sh
set -u

SERVERS="$(pwd)/target/servers"
PID_FILE="$SERVERS/parse-server.pid"
if [ -f "$PID_FILE" ]; then
  kill "$(cat "$PID_FILE")" 2>/dev/null || true
  rm -f "$PID_FILE"
fi

PGDATA="$SERVERS/pg/data"
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -n "$PGBIN" ] && [ -f "$PGDATA/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop
  else
    "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop
  fi
fi
