#!/usr/bin/env bash
# Builds everything and runs all the tests: Maven and npm fetch what they need first, then the
# tests run inside a network namespace of their own with only loopback up.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
mvn -B -q test -Dtest=NoTestNamedThis -Dsurefire.failIfNoSpecifiedTests=false </dev/null
# Surefire resolves its JUnit 4 provider only when a test runs: fetch it for the offline run.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2 </dev/null
exec unshare -n bash -c 'ip link set lo up && exec mvn -B -o test "$@"' test "$@" </dev/null
