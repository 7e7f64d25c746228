#!/usr/bin/env bash
# Stand-in server: makes its TLS key store on this machine (CN=localhost, SAN localhost and 127.0.0.1),
# which the tests also trust, and a hosts file naming only localhost. Does nothing when both exist.
# Arguments: key store path (target/stubserver.p12), password (stubserver).
set -euo pipefail
STORE="${1:-target/stubserver.p12}"
PASSWORD="${2:-stubserver}"
mkdir -p "$(dirname "$STORE")"
HOSTS="$(dirname "$STORE")/hosts"
[ -f "$HOSTS" ] || echo "127.0.0.1 localhost" > "$HOSTS"
if [ ! -f "$STORE" ]; then
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$STORE" -storepass "$PASSWORD" -keypass "$PASSWORD" -noprompt
fi
