#!/usr/bin/env bash
# The start: builds what is needed, then runs the app under Robolectric with the driver in
# stubs/start (stubs.Start), inside a network namespace of its own with only loopback up.
# Commands come one a line from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund </dev/null >&2
mvn -B -q test-compile </dev/null >&2
mkdir -p target/start
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
exec unshare -n bash -c 'ip link set lo up && exec java $1 -Dstart.dir=target/start -cp "$2" stubs.Start' \
  start "$(cat target/jvm.args)" "$cp"
