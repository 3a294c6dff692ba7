#!/bin/sh
# The start: starts the local servers, then the app's launcher activity under Robolectric.
#   scripts/start.sh [deep-link URI | activity class]
# Prints the texts of each screen the app shows and writes PNGs to target/screens/.
cd "$(dirname "$0")/.."
[ -x scripts/servers.sh ] && scripts/servers.sh start
mvn -B -q -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch="${1:-}"
