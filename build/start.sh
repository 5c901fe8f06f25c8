#!/usr/bin/env bash
# Starts the app as its launcher would: LoginActivity under Robolectric (src/test/java/.../StartApp.java),
# printing the texts of the first screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q surefire:test -Dtest=StartApp
