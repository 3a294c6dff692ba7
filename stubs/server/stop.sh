#!/bin/sh
# Stops the app server stand-in that stubs/server/start.sh started on PORT (default 8080), by its
# pid file; a stale pid, or one now held by another program, is only removed.
out="$(cd "$(dirname "$0")/../.." && pwd)/target/servers"
port="${PORT:-8080}"
pidfile="$out/app-server$([ "$port" = 8080 ] || echo "-$port").pid"
[ -f "$pidfile" ] || exit 0
pid="$(cat "$pidfile")"
if [ -n "$pid" ] && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q 'stubs/server/server.js'; then
  kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$pidfile"
