#!/usr/bin/env bash
# TEST STAND-IN: stop the broker start.sh started. Usage: stop.sh
set -euo pipefail
PIDFILE=${KAFKA_STANDIN_ROOT:-/tmp/magic-kafka}/kafka.pid
PID=$(cat "$PIDFILE" 2>/dev/null || true)
if [ -z "$PID" ] || ! grep -q kafka.Kafka "/proc/$PID/cmdline" 2>/dev/null; then
  echo "kafka is not running"; exit 0
fi
kill -TERM "$PID"
for _ in $(seq 120); do
  [ -d "/proc/$PID" ] || { echo "kafka stopped (pid $PID)"; exit 0; }
  sleep 0.5
done
echo "kafka (pid $PID) did not stop within 60 s" >&2; exit 1
