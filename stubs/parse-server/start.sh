#!/bin/sh
# Starts PostgreSQL (if down), makes role and database rpgcm (if missing), then parse-server
# on http://127.0.0.1:1337/parse (if not answering). Waits until /parse/health answers.
cd "$(dirname "$0")" || exit 1
mkdir -p var

VER=$(ls /etc/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | awk -v v="$VER" '$1 == v && $2 == "main" && $4 == "online"' | grep -q .; then
  pg_ctlcluster "$VER" main start || exit 1
fi

psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
if [ "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'rpgcm'")" != 1 ]; then
  psql_pg -c "CREATE ROLE rpgcm LOGIN PASSWORD 'rpgcm'" || exit 1
fi
if [ "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname = 'rpgcm'")" != 1 ]; then
  psql_pg -c "CREATE DATABASE rpgcm OWNER rpgcm" || exit 1
fi

health() { curl -sf http://127.0.0.1:1337/parse/health >/dev/null; }
if ! health; then
  [ -d node_modules ] || npm install --no-audit --no-fund || exit 1
  nohup node index.js >> var/server.log 2>&1 &
  echo $! > var/server.pid
  i=0
  while ! health; do
    i=$((i + 1))
    if [ $i -ge 60 ]; then
      echo "parse-server did not answer within 60 s; see var/server.log" >&2
      exit 1
    fi
    sleep 1
  done
fi
echo "parse-server is up at http://127.0.0.1:1337/parse"
