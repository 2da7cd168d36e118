#!/usr/bin/env bash
# Starts the app in Robolectric with the local stations; commands come from standard input.
set -e
cd "$(dirname "$0")"
bash stubs/stations.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false \
    -cp target/test-classes:target/classes:$(cat target/classpath.txt) \
    com.z9.jur.armenianradiostations.launcher.Launcher
