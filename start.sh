#!/bin/sh
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
set -- java -cp "$(cat target/cp.txt)" org.microemu.app.Main --appclasspath target/kf-1.0.0.jar CMidlet
if [ -z "$DISPLAY" ]; then
  command -v xvfb-run >/dev/null || { apt-get update && apt-get install -y xvfb; }
  set -- xvfb-run -a "$@"
fi
exec "$@"
