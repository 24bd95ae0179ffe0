#!/usr/bin/env bash
# Builds the library and runs its tests against Azurite, the local Azure Blob storage emulator,
# started here on 127.0.0.1:10000 and stopped after. Installs it first when it is missing.
set -eu
cd "$(dirname "$0")"
[ -x node_modules/.bin/azurite-blob ] || npm ci --no-audit --no-fund
mkdir -p target
node_modules/.bin/azurite-blob --inMemoryPersistence --blobHost 127.0.0.1 --blobPort 10000 --disableTelemetry >target/azurite.log 2>&1 &
pids=$!
trap 'kill $pids' EXIT
for i in $(seq 60); do
	grep -q "successfully listens" target/azurite.log && break
	[ "$i" = 60 ] && { cat target/azurite.log; exit 1; }
	sleep 1
done
mvn -B test "$@"
