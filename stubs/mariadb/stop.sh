#!/usr/bin/env bash
# TEST STAND-IN: stop a MariaDB instance started by start.sh. Usage: stop.sh NAME
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 NAME" >&2; exit 2; }
PIDFILE=${STANDIN_ROOT:-/tmp/magic-standin}/$1/mariadb.pid
PID=$(cat "$PIDFILE" 2>/dev/null || true)
if [ -z "$PID" ] || [ "$(cat "/proc/$PID/comm" 2>/dev/null)" != mariadbd ]; then
  echo "$1 is not running"; exit 0
fi
kill -TERM "$PID"
for _ in $(seq 120); do
  [ -d "/proc/$PID" ] || { echo "$1 stopped (pid $PID)"; exit 0; }
  sleep 0.5
done
echo "$1 (pid $PID) did not stop within 60 s" >&2; exit 1
