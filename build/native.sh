#!/usr/bin/env bash
# Run by Maven (generate-test-resources): builds the tun2socks stand-in stubs/hev/hev.c into
# target/native/libhev-socks5-tunnel.so (the JVM flags give -Djava.library.path=target/native).
set -euo pipefail
cd "$(dirname "$0")/.."
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" stubs/hev/hev.c -lpthread \
  -o target/native/libhev-socks5-tunnel.so
