#!/usr/bin/env bash
# Starts the app: the pharmacy service stand-in (stubs/server) as its own process on this machine,
# then the app under Robolectric from its manifest's launcher activity, pointed at the stand-in.
# Prints what the screen shows and saves it as target/screen.png.
#   bash start.sh                       the login screen
#   bash start.sh androiduser password  logs in from the login screen and shows the next screen
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8443}
mvn -B -q test-compile -Drxlocal.port="$port"
mvn -B -q dependency:build-classpath -Dmdep.includeArtifactIds=gson -Dmdep.outputFile=target/server.classpath
java -cp "target/test-classes:$(cat target/server.classpath)" standin.PharmacyServer "$port" target/rxlocal.jks &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
args=(-Drxlocal.port="$port")
if [ $# -ge 2 ]; then args+=(-Dstart.username="$1" -Dstart.password="$2"); fi
mvn -B surefire:test -Dtest=StartApp "${args[@]}" | sed -n '/^Screen:/,/^Saved/p'
