#!/usr/bin/env bash
# Starts the app under Robolectric (see README "Start"). Usage:
#   ./start.sh                                    launcher intent (MAIN/LAUNCHER)
#   ./start.sh --activity com.x.SomeActivity      start an activity of the app
#   ./start.sh --service com.x.SomeService        start a service
#   ./start.sh --broadcast                        send the intent as a broadcast
#   ./start.sh --uri content://authority/path     query a content URI and print its rows
# Intent options: --action A  --data URI  --type MIME  --extra key=value (repeatable; ints and booleans are typed)
# Steps after the start, in order: --press TEXT_OR_ID  --type-into ID=TEXT  --back
# Screens are saved as PNG under target/start/. POM=.pom-x.xml BUILD_DIR=/some/dir pick another pom / build dir.
set -euo pipefail
cd "$(dirname "$0")"
BUILD_DIR=${BUILD_DIR:-$(pwd)/target}
mkdir -p "$BUILD_DIR/start"
printf '%s\n' "$@" > "$BUILD_DIR/start/args.txt"
mvn -q -f "${POM:-pom.xml}" -Dbuild.dir="$BUILD_DIR" test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false \
    -Ddriver.dir="$BUILD_DIR/start" -DtrimStackTrace=false
