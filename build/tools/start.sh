#!/bin/bash
# Starts the app as a person would use it: the stand-in messenger server of stubs/server (unless something already
# listens on its port), then the launcher activity Activity_list through the app's MyApplication under Robolectric,
# reading commands from standard input (see src/test/java/privalia/outputmessenger/launch/AppLauncher.java).
# usage: bash build/tools/start.sh        env: PORT (server port, default 14121), NOBUILD=1 (skip the build)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd); APP=$ROOT/build/app/target; PORT=${PORT:-14121}
cd "$ROOT"
[ -n "${NOBUILD:-}" ] || mvn -B -q install -DskipTests < /dev/null >&2
[ -s "$APP/classpath.txt" ] || (mvn -B -q -o -pl build/app dependency:build-classpath -Dmdep.outputFile="$APP/classpath.txt" -Dmdep.includeScope=test < /dev/null >/dev/null)
CP="$APP/test-classes:$APP/classes:$(tr ':' '\n' < "$APP/classpath.txt" | grep -v '\.aar$' | paste -sd:)"
export JDK_JAVA_OPTIONS="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=14126 -Djavax.net.ssl.trustStore=/tmp/standin-wallpaper/phone-trust.p12 -Djavax.net.ssl.trustStorePassword=standin" # the phone's HTTPS proxy and installed CA: the wallpaper stand-in (stubs/server/standin/server/WallpaperServer.java)
if ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then
  java -cp "$CP" standin.server.MessengerServer "$PORT" > "$APP/standin-server.log" 2>&1 &
  trap 'kill $! 2>/dev/null' EXIT
  for i in $(seq 50); do grep -q "ports:" "$APP/standin-server.log" 2>/dev/null && break; sleep 0.2; done
  echo "stand-in server: $(grep 'ports:' "$APP/standin-server.log") (log: $APP/standin-server.log)" >&2
fi
# Robolectric's ParcelFileDescriptor (files opened through content providers: pickers, downloads) sets
# java.io.FileDescriptor's private fields: Java 17 lets it only where java.io is opened to it
java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE -cp "$CP" privalia.outputmessenger.launch.RunApp
