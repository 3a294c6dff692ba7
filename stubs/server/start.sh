#!/bin/sh
# Starts the stand-in for the app's backend server (stubs/server) in the background on 127.0.0.1
# and waits until it answers. Pid and log: target/servers/app-server.pid and app-server.log
# (app-server-<port>.* for a port other than 8080). Stop it with stubs/server/stop.sh.
# Settings: PORT (default 8080), DATA_DIR (default target/servers/app-server-data), SHARE_DOMAIN.
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
out="$(cd "$here/../.." && pwd)/target/servers"
port="${PORT:-8080}"
name="app-server$([ "$port" = 8080 ] || echo "-$port")"
mkdir -p "$out"
command -v ffmpeg >/dev/null || { apt-get update -qq && apt-get install -y -qq ffmpeg >/dev/null; }
[ -d "$here/node_modules/ws" ] || (cd "$here" && npm ci --no-audit --no-fund --silent)
# Whether the stand-in answers on the port: its greeting, not a pid file, tells.
answers() { [ "$(curl -s --max-time 2 "http://127.0.0.1:$port/" 2>/dev/null)" = "App server stand-in" ]; }
if answers; then
  echo "app server already answers on 127.0.0.1:$port"
  exit 0
fi
if curl -s -o /dev/null --max-time 2 "http://127.0.0.1:$port/"; then
  echo "127.0.0.1:$port is taken by another server" >&2
  exit 1
fi
PORT="$port" nohup node "$here/server.js" >"$out/$name.log" 2>&1 </dev/null &
echo $! >"$out/$name.pid"
for _ in $(seq 1 100); do
  answers && { echo "app server on 127.0.0.1:$port (pid $(cat "$out/$name.pid"))"; exit 0; }
  sleep 0.1
done
echo "app server did not answer; see $out/$name.log" >&2
exit 1
