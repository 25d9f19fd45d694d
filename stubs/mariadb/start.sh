#!/usr/bin/env bash
# TEST STAND-IN: start a MariaDB 10.11 instance that answers like the MySQL 8 the program expects
# (see mysql_compat.c). Usage: start.sh NAME PORT [SERVER_ID]   (SERVER_ID defaults to PORT)
# Env: STANDIN_ROOT (default /tmp/magic-standin), STANDIN_PASSWORD (default "standin"),
#      STANDIN_USERS (extra accounts, default "cdc_window"). Idempotent: on a running instance it
#      only makes sure the accounts exist. Listens on 127.0.0.1 only.
set -euo pipefail

[ $# -ge 2 ] || { echo "usage: $0 NAME PORT [SERVER_ID]" >&2; exit 2; }
NAME=$1 PORT=$2 SERVER_ID=${3:-$2}
[[ $NAME =~ ^[A-Za-z0-9_.-]+$ && $PORT =~ ^[0-9]+$ && $SERVER_ID =~ ^[0-9]+$ ]] || { echo "bad NAME/PORT/SERVER_ID" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${STANDIN_ROOT:-/tmp/magic-standin}/$NAME
CNF=$DIR/my.cnf SOCK=$DIR/mariadb.sock PIDFILE=$DIR/mariadb.pid LOG=$DIR/error.log
PASSWORD=${STANDIN_PASSWORD:-standin}
USERS="root ${STANDIN_USERS:-cdc_window}"
export PATH=$PATH:/usr/sbin DEBIAN_FRONTEND=noninteractive

# 1. Debian packages; the server and its plugin headers must come from the same version.
ver() { dpkg-query -W -f='${db:Status-Abbrev}${Version}' "$1" 2>/dev/null | sed -n 's/^ii *//p'; }
if [ -z "$(ver gcc)" ] || [ -z "$(ver libc6-dev)" ] || [ -z "$(ver mariadb-client)" ] ||
   [ -z "$(ver mariadb-server)" ] || [ "$(ver mariadb-server)" != "$(ver libmariadbd-dev)" ]; then
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends mariadb-server mariadb-client libmariadbd-dev gcc libc6-dev >/dev/null
fi

# 2. The plugin, built against the installed server (its API version is the server version).
#    mariadb-install-db always uses the packaged plugin dir, so the .so goes there.
MARIADBD=$(command -v mariadbd)
PLUGIN_DIR=$("$MARIADBD" --no-defaults --verbose --help 2>/dev/null | awk '$1=="plugin-dir"{print $2}')
SERVER_VERSION=$("$MARIADBD" --no-defaults --verbose --help 2>/dev/null | awk '$1=="version"{print $2}')
INC=$(dpkg -L libmariadbd-dev | sed -n 's#/mysql/plugin\.h$##p' | head -n1)
mkdir -p "$DIR/build"
gcc -shared -fPIC -O2 -Wall -DMYSQL_DYNAMIC_PLUGIN -I"$INC" -o "$DIR/build/mysql_compat.so" "$HERE/mysql_compat.c"
if ! cmp -s "$DIR/build/mysql_compat.so" "$PLUGIN_DIR/mysql_compat.so"; then
  install -m 0644 "$DIR/build/mysql_compat.so" "$PLUGIN_DIR/.mysql_compat.so.$$"
  mv -f "$PLUGIN_DIR/.mysql_compat.so.$$" "$PLUGIN_DIR/mysql_compat.so"   # atomic for running peers
fi

running() { [ -f "$PIDFILE" ] && [ "$(cat "/proc/$(cat "$PIDFILE")/comm" 2>/dev/null)" = mariadbd ]; }
client() { mariadb --no-defaults --protocol=socket -S "$SOCK" -u "$(id -un)" "$@"; }

if running; then
  echo "$NAME already running (pid $(cat "$PIDFILE"))"
else
  # 3. Config (rewritten each start) and, once, the data dir. The UUID lives in data/auto.cnf.
  RUN_AS=$(id -un); [ "$(id -u)" = 0 ] && RUN_AS=mysql
  cat >"$CNF" <<EOF
[mysqld]
user=$RUN_AS
bind-address=127.0.0.1
port=$PORT
datadir=$DIR/data
socket=$SOCK
pid-file=$PIDFILE
log-error=$LOG
server_id=$SERVER_ID
log_bin=binlog
binlog_format=ROW
binlog_row_image=FULL
performance_schema=ON
character-set-server=utf8mb4
collation-server=utf8mb4_general_ci
sql_mode=ONLY_FULL_GROUP_BY,STRICT_TRANS_TABLES,NO_ZERO_IN_DATE,NO_ZERO_DATE,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION
plugin_load_add=mysql_compat
plugin-server=FORCE
plugin-binlog_order=FORCE
plugin-gtid=FORCE
# Disguise, needed for Debezium BEGIN/END records: no "mariadb" in the version, no binlog checksums.
binlog_checksum=NONE
version=5.5.5-${SERVER_VERSION/-MariaDB/-Maria}-log
EOF
  [ "$RUN_AS" = mysql ] && chown -R mysql:mysql "$DIR"
  if [ ! -d "$DIR/data/mysql" ]; then
    mariadb-install-db --defaults-file="$CNF" --datadir="$DIR/data" --user="$RUN_AS" --skip-test-db >"$DIR/install.log" 2>&1 ||
      { tail -n 30 "$DIR/install.log" >&2; exit 1; }
  fi
  # 4. Start in the background, detached, and wait until it answers.
  setsid "$MARIADBD" --defaults-file="$CNF" </dev/null >>"$LOG" 2>&1 &
  for _ in $(seq 120); do
    client -e 'SELECT 1' >/dev/null 2>&1 && break
    kill -0 $! 2>/dev/null || { echo "mariadbd $NAME exited:" >&2; tail -n 20 "$LOG" >&2; exit 1; }
    sleep 0.5
  done
  client -e 'SELECT 1' >/dev/null || { echo "mariadbd $NAME does not answer" >&2; exit 1; }
fi

# 5. Accounts: every user gets the same password and all privileges, over TCP and the socket.
q=${PASSWORD//\\/\\\\}; q=${q//\'/\\\'}
sql="ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('$q') OR unix_socket;"
for u in $USERS; do
  sql+="CREATE USER IF NOT EXISTS '$u'@'%'; ALTER USER '$u'@'%' IDENTIFIED BY '$q';"
  sql+="GRANT ALL PRIVILEGES ON *.* TO '$u'@'%' WITH GRANT OPTION;"
  sql+="GRANT REPLICATION SLAVE, REPLICATION CLIENT, PROCESS ON *.* TO '$u'@'%';"
done
client -e "$sql"

echo "== $NAME: MariaDB stand-in for MySQL on 127.0.0.1:$PORT"
client -t -e "SELECT @@port AS port, @@server_id AS server_id, @@server_uuid AS server_uuid, @@version AS version"
echo "users: $USERS (host '%', root also 'localhost'), password: $PASSWORD, mysql_native_password"
echo "socket: $SOCK  datadir: $DIR/data  log: $LOG  pid file: $PIDFILE"
echo "jdbc:mysql://127.0.0.1:$PORT/?useSSL=false&allowPublicKeyRetrieval=true"
printf 'e.g. export CDC_WINDOW_MYSQL_HOST=127.0.0.1 CDC_WINDOW_MYSQL_PORT=%s CDC_WINDOW_MYSQL_USER=%s CDC_WINDOW_MYSQL_PASSWORD=%q\n' \
  "$PORT" "${USERS##* }" "$PASSWORD"
