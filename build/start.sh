#!/usr/bin/env bash
# Starts the backend replacement (stubs/backend) as its own process, then the app as its launcher
# would: LoginActivity under Robolectric (src/test/java/.../StartApp.java), printing the texts of
# the first screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" -Djdk.net.hosts.file=stubs/hosts \
  -Dbackend.keystore=target/backend.p12 -Dbackend.data=stubs/backend/data.json backend.Backend &
trap 'kill $!' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=StartApp
