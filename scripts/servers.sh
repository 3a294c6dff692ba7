#!/bin/sh
# Starts or stops the local servers the app talks to: parse-server on PostgreSQL
# (parse-server/) and the app's server stand-in (stubs/server/).
#   scripts/servers.sh start|stop
cd "$(dirname "$0")/.."
case "$1" in
  start)
    sh parse-server/start.sh
    [ -f stubs/server/start.sh ] && sh stubs/server/start.sh
    ;;
  stop)
    [ -f stubs/server/stop.sh ] && sh stubs/server/stop.sh
    sh parse-server/stop.sh
    ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
