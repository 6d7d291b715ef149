#!/usr/bin/env bash
# Starts the app in Robolectric and lets a person drive it from the terminal (see stubhost/AppHost.java).
#   bash stubs/host/start.sh [ACTIVITY [key=value ...]]   e.g.  bash stubs/host/start.sh < run.txt
# ACTIVITY (optional, default: the manifest's launcher) is a class name under the app's package,
# such as NoNetwork or VisitorManagement.VMSPlaceCall; key=value pairs become its string extras.
set -euo pipefail
cd "$(dirname "$0")/../.."
repo=${M2_REPO:-$HOME/.m2/repository}
build=(-B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host-classpath.txt)
mvn -o "${build[@]}" </dev/null >&2 || mvn "${build[@]}" </dev/null >&2
[ -f target/hosts ] && [ -f target/stub-keystore.jks ] || bash build/stub-network.sh
android_all=$(sed -n 's#.*<android.all>\(.*\)</android.all>.*#\1#p' pom.xml)
activity=${1:-}; shift || true
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$repo/org/robolectric/android-all/$android_all" \
  -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/stub-keystore.jks \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -Dapphost.dataDir=target/phone-data -Dapphost.activity="$activity" -Dapphost.extras="$*" \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" stubhost.AppHost
