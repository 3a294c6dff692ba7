#!/bin/sh
# Starts the local Parse backend: a throwaway PostgreSQL cluster (Debian's postgresql) under
# target/servers/pg on 127.0.0.1:$PGPORT (5433), then parse-server (parse-server/index.js) on
# 127.0.0.1:$PARSE_PORT (1337), and waits for /parse/health. Run from the project root:
#   sh parse-server/start.sh        (stop with: sh parse-server/stop.sh)
# Running it again while both are up changes nothing.
set -eu

ROOT=$(pwd)
SERVERS="$ROOT/target/servers"
PGPORT=${PGPORT:-5433}
PARSE_PORT=${PARSE_PORT:-1337}
PGBASE="$SERVERS/pg"
PGDATA="$PGBASE/data"
export PGPORT PARSE_PORT
export PARSE_DATABASE_URI="${PARSE_DATABASE_URI:-postgres://postgres@127.0.0.1:$PGPORT/parse}"
mkdir -p "$SERVERS"

pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(pgbin)" ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
PGBIN=$(pgbin)

# initdb and postgres refuse to run as root: run them as the postgres user then.
if [ "$(id -u)" = 0 ]; then
  id postgres >/dev/null 2>&1 || useradd --system --home-dir "$PGBASE" postgres
  aspg() { runuser -u postgres -- "$@"; }
else
  aspg() { "$@"; }
fi

mkdir -p "$PGBASE"
[ "$(id -u)" = 0 ] && chown postgres "$PGBASE"
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  rm -rf "$PGDATA"
  aspg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 >"$PGBASE/initdb.log"
fi
if ! aspg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  aspg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGBASE/postgres.log" -w -t 60 start \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''"
fi
if [ -z "$("$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -tAc \
    "SELECT 1 FROM pg_database WHERE datname = 'parse'")" ]; then
  "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres parse
fi

health() {
  node -e "fetch('http://127.0.0.1:$PARSE_PORT/parse/health').then(r => r.json())
    .then(b => process.exit(b.status === 'ok' ? 0 : 1), () => process.exit(1))"
}
PID_FILE="$SERVERS/parse-server.pid"
if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null && health; then
  echo "parse-server already running on http://127.0.0.1:$PARSE_PORT/parse/"
  exit 0
fi
[ -d "$ROOT/parse-server/node_modules" ] || (cd "$ROOT/parse-server" && npm ci --no-audit --no-fund)
nohup node "$ROOT/parse-server/index.js" >"$SERVERS/parse-server.log" 2>&1 &
echo $! >"$PID_FILE"

i=0
until health; do
  i=$((i + 1))
  if [ "$i" -ge 60 ] || ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    echo "parse-server did not start; see $SERVERS/parse-server.log" >&2
    tail -n 30 "$SERVERS/parse-server.log" >&2
    exit 1
  fi
  sleep 1
done
echo "parse-server running on http://127.0.0.1:$PARSE_PORT/parse/"
