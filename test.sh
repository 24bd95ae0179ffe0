#!/usr/bin/env bash
# Builds the library and runs its tests against Azurite, the local Azure Blob storage emulator, on
# 127.0.0.1:10000 and tinyproxy, a proxy that asks for credentials, on 127.0.0.1:18888: both are
# started here and stopped after, and installed first when they are missing.
set -eu
cd "$(dirname "$0")"
[ -x node_modules/.bin/azurite-blob ] || npm ci --no-audit --no-fund
command -v tinyproxy >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y tinyproxy; }
mkdir -p target
node_modules/.bin/azurite-blob --inMemoryPersistence --blobHost 127.0.0.1 --blobPort 10000 --disableTelemetry >target/azurite.log 2>&1 &
pids=$!
tinyproxy -d -c src/test/tinyproxy.conf >target/tinyproxy.log 2>&1 &
pids="$pids $!"
trap 'kill $pids; wait' EXIT
for i in $(seq 60); do
	grep -q "successfully listens" target/azurite.log && break
	[ "$i" = 60 ] && { cat target/azurite.log; exit 1; }
	sleep 1
done
mvn -B test "$@"
