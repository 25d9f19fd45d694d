#!/usr/bin/env bash
# TEST STAND-IN: start Apache Kafka's own broker (org.apache.kafka:kafka_2.13:4.1.1 from Maven
# Central), one KRaft node that is both broker and controller, on 127.0.0.1, for the kafka.source
# node. Usage: start.sh [PORT]   (default 9092; the controller takes PORT+1)
# Env: KAFKA_STANDIN_ROOT (default /tmp/magic-kafka). The classpath (kafka-tools beside the broker,
# for the console producer) is resolved by Maven from pom.xml here into $ROOT/classpath.txt, and the
# storage is formatted once. Idempotent: a running broker is left as it is.
set -euo pipefail

PORT=${1:-9092}
[[ $PORT =~ ^[0-9]+$ ]] || { echo "usage: $0 [PORT]" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${KAFKA_STANDIN_ROOT:-/tmp/magic-kafka}
PIDFILE=$DIR/kafka.pid LOG=$DIR/kafka.log
mkdir -p "$DIR"

[ -s "$DIR/classpath.txt" ] ||
  mvn -B -q -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$DIR/classpath.txt"
CP=$(cat "$DIR/classpath.txt")

if [ -f "$PIDFILE" ] && grep -q kafka.Kafka "/proc/$(cat "$PIDFILE")/cmdline" 2>/dev/null; then
  echo "kafka already running (pid $(cat "$PIDFILE"))"; exit 0
fi

cat >"$DIR/server.properties" <<CONF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$((PORT + 1))
listeners=PLAINTEXT://127.0.0.1:$PORT,CONTROLLER://127.0.0.1:$((PORT + 1))
advertised.listeners=PLAINTEXT://127.0.0.1:$PORT
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$DIR/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
CONF
if [ ! -f "$DIR/data/meta.properties" ]; then
  java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid 2>/dev/null)" \
    -c "$DIR/server.properties" >"$DIR/format.log" 2>&1 || { cat "$DIR/format.log" >&2; exit 1; }
fi

setsid java -Xmx512m -cp "$CP" kafka.Kafka "$DIR/server.properties" </dev/null >>"$LOG" 2>&1 &
echo $! >"$PIDFILE"
for _ in $(seq 120); do
  (echo >"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || { echo "kafka exited:" >&2; tail -n 20 "$LOG" >&2; exit 1; }
  sleep 0.5
done
(echo >"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null || { echo "kafka does not answer on $PORT" >&2; exit 1; }
echo "== kafka: Apache Kafka 4.1.1 broker on 127.0.0.1:$PORT (pid $(cat "$PIDFILE")), data $DIR/data, log $LOG"
echo "classpath (broker and tools): $DIR/classpath.txt"
