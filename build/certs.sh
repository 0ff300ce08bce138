#!/usr/bin/env bash
# Run by Maven with the JVM flags of the tests: a self-signed certificate for the names the app reaches over HTTPS, served by the
# local stand-ins (target/hosts.p12) and trusted by the app's JVM (target/trust.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
# The JVM flags of the tests, for the start (stubs/start.sh).
printf '%s\n' "$1" > target/jvm.args
[ -f target/trust.p12 ] && exit 0
names=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)
rm -f target/hosts.p12 target/hosts.crt
keytool -genkeypair -alias hosts -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=${names%,},ip:127.0.0.1" -keystore target/hosts.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias hosts -keystore target/hosts.p12 -storepass changeit -file target/hosts.crt
keytool -importcert -noprompt -alias hosts -file target/hosts.crt -keystore target/trust.p12.tmp \
  -storetype PKCS12 -storepass changeit
mv target/trust.p12.tmp target/trust.p12
