#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (see README), then the launcher under them: every host name in
# stubs/hosts resolves to this machine and the launcher trusts the stand-ins' certificate.
# Port 443 needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
CP="target/test-classes:target/pridefen-launcher-1.1.jar"
java -cp "$CP" -Djdk.net.hosts.file=stubs/hosts stubs.Stubs &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do
    kill -0 $STUBS 2>/dev/null || { echo "The stand-ins did not start." >&2; exit 1; }
    sleep 0.5
done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/stubs.p12 \
     -Djavax.net.ssl.trustStorePassword=pridefen-stubs -jar target/pridefen-launcher-1.1.jar "$@"
