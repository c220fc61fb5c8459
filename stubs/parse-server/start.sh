#!/bin/bash
# Starts the local nchat Parse server: installs what is missing (PostgreSQL 15 + PostGIS from
# Debian, node modules), starts PostgreSQL, creates role/database nchat with PostGIS, then starts
# index.js in the background on 127.0.0.1:1337 (unless a server already answers there) and waits
# until /parse/health answers. Running it again is harmless. Server output: data/server.log.
set -e
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi
if ! pg_lsclusters -h | grep -q '^15 \+main '; then
	pg_createcluster 15 main
fi
if ! pg_lsclusters -h | grep -q '^15 \+main .* online'; then
	pg_ctlcluster 15 main start
fi
for i in $(seq 1 30); do
	su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break
	sleep 1
done

if [ "$(su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='nchat'\"")" != "1" ]; then
	su postgres -c "psql -qc \"create role nchat login password 'nchat'\""
fi
if [ "$(su postgres -c "psql -qtAc \"select 1 from pg_database where datname='nchat'\"")" != "1" ]; then
	su postgres -c "createdb -O nchat nchat"
fi
su postgres -c "psql -q -d nchat -c 'set client_min_messages = warning' -c 'create extension if not exists postgis'"

if [ ! -d node_modules ]; then
	npm ci
fi

mkdir -p data
if ! curl -sf -m 5 http://127.0.0.1:1337/parse/health >/dev/null; then
	setsid nohup node index.js > data/server.log 2>&1 < /dev/null &
fi
for i in $(seq 1 60); do
	if curl -sf -m 5 http://127.0.0.1:1337/parse/health | grep -q ok; then
		echo "Parse server answers on http://127.0.0.1:1337/parse"
		exit 0
	fi
	sleep 1
done
echo "Parse server did not answer; see $(pwd)/data/server.log" >&2
exit 1
