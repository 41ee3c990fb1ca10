#!/usr/bin/env bash
# Starts the real servers that stand in for outside hosts on this machine: PostgreSQL (database
# tcsl7 with stubs/postgres/tcsl7.sql) and Mosquitto (MQTT broker on 127.0.0.1:1883).
# Installs them, and what the build needs (aapt, android-framework-res, unzip), where the machine lacks them.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v psql >/dev/null || need+=(postgresql)
command -v mosquitto >/dev/null || [ -x /usr/sbin/mosquitto ] || need+=(mosquitto)
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
if ! pg_isready -h 127.0.0.1 -q; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -1)" main start
  for _ in $(seq 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
fi
pg() { if [ "$(id -u)" = 0 ]; then su postgres -c "psql -q $*"; else psql -q -h 127.0.0.1 -U postgres "$@"; fi; }
pg "-tAc \"select 1 from pg_database where datname='tcsl7'\"" | grep -q 1 || pg "-c 'create database tcsl7'"
pg "-d tcsl7" < postgres/tcsl7.sql
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -d -c /etc/mosquitto/mosquitto.conf 2>/dev/null || /usr/sbin/mosquitto -d
  sleep 1
fi
echo "services: postgresql tcsl7 and mosquitto on 127.0.0.1 ready"
