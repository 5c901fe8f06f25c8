#!/usr/bin/env bash
# Makes the backend replacement's key and certificate for api.survey-backend.example, and a
# trust store holding that certificate for the app's JVM. Nothing of it is committed.
#   $1 target dir
set -euo pipefail
target=$1
[ -f "$target/truststore.p12" ] && exit 0
mkdir -p "$target"
rm -f "$target/backend.p12" "$target/backend.crt"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.survey-backend.example -ext SAN=dns:api.survey-backend.example \
  -storetype PKCS12 -keystore "$target/backend.p12" -storepass changeit -noprompt
keytool -exportcert -alias backend -keystore "$target/backend.p12" -storepass changeit -file "$target/backend.crt"
keytool -importcert -alias backend -file "$target/backend.crt" -storetype PKCS12 \
  -keystore "$target/truststore.p12" -storepass changeit -noprompt
