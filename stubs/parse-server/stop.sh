#!/bin/sh
# Stops the parse-server started by start.sh (PostgreSQL is left running).
cd "$(dirname "$0")" || exit 1
if [ -f var/server.pid ]; then
  kill "$(cat var/server.pid)" 2>/dev/null
  rm -f var/server.pid
fi
