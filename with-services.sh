#!/usr/bin/env bash
# Starts a private MariaDB server (its own data folder, localhost only) and the key-service
# stand-in, loads the schema, runs the given command with the settings pointing at both, then
# stops them. Usage: ./with-services.sh COMMAND [ARGS...]
set -u
cd "$(dirname "$0")"
PATH=$PATH:/usr/sbin
DATA=${DB_DATA_DIR:-$PWD/.mariadb}
PORT=${DB_PORT:-3307}
KEY_PORT=${KEY_SERVICE_PORT:-8089}
SOCK=$DATA/mariadb.sock
ME=$(id -un)

if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --no-defaults --datadir="$DATA" --user="$ME" --skip-test-db \
        --auth-root-authentication-method=normal >"$DATA/install.log" 2>&1 || { cat "$DATA/install.log"; exit 1; }
fi
mariadbd --no-defaults --datadir="$DATA" --socket="$SOCK" --port="$PORT" --bind-address=127.0.0.1 \
    --pid-file="$DATA/mariadb.pid" --log-error="$DATA/error.log" --user="$ME" &
java stubs/KeyService.java "$KEY_PORT" &
KEY_PID=$!
trap 'mariadb-admin --socket="$SOCK" -uroot shutdown 2>/dev/null; kill $KEY_PID 2>/dev/null; wait' EXIT

for _ in $(seq 60); do mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break; sleep 1; done
mariadb --socket="$SOCK" -uroot < src/main/resources/schema.sql || { cat "$DATA/error.log"; exit 1; }
for _ in $(seq 60); do (exec 3<>"/dev/tcp/127.0.0.1/$KEY_PORT") 2>/dev/null && break; sleep 1; done

export DB_URL="jdbc:mariadb://127.0.0.1:$PORT/enterprise_db" DB_USER=root DB_PASSWORD=
export KEY_SERVICE_URL="http://127.0.0.1:$KEY_PORT/token"
"$@"
rc=$?
exit $rc
