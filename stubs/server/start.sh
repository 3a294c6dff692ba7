#!/usr/bin/env bash
# Starts the stand-in for the app's backend server (stubs/server) in the background on 127.0.0.1
# and waits until it answers. Pid and log: target/servers/app-server.pid and app-server.log.
# Settings: PORT (default 8080), DATA_DIR (default target/servers/app-server-data).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$(cd "$here/../.." && pwd)/target/servers"
port="${PORT:-8080}"
mkdir -p "$out"
command -v ffmpeg >/dev/null || { apt-get update -qq && apt-get install -y -qq ffmpeg >/dev/null; }
[ -d "$here/node_modules/ws" ] || (cd "$here" && npm ci --no-audit --no-fund --silent)
if curl -sf "http://127.0.0.1:$port/" >/dev/null; then
  echo "app server already answers on 127.0.0.1:$port"
  exit 0
fi
PORT="$port" nohup node "$here/server.js" >"$out/app-server.log" 2>&1 </dev/null &
echo $! >"$out/app-server.pid"
for _ in $(seq 1 100); do
  curl -sf "http://127.0.0.1:$port/" >/dev/null && { echo "app server on 127.0.0.1:$port (pid $(cat "$out/app-server.pid"))"; exit 0; }
  sleep 0.1
done
echo "app server did not answer; see $out/app-server.log" >&2
exit 1
