#!/usr/bin/env bash
# Network settings for the backend stand-in (run from the project root):
# - target/hosts: localhost and every host name the app's code names, mapped to 127.0.0.1
#   (given to the JVM as -Djdk.net.hosts.file; it replaces DNS, so nothing leaves this machine);
# - target/stub-keystore.jks: a self-signed certificate for all those names (password changeit),
#   the stand-in server's key store and the client's trust store (-Djavax.net.ssl.trustStore).
set -e
mkdir -p target
names=$(grep -rhoE 'https?://[A-Za-z][A-Za-z0-9.-]*\.[A-Za-z]+' src/main/java \
        | sed -E 's#https?://##' | grep -E '\.example$' | sort -u)
{
  echo "127.0.0.1 localhost"
  echo "::1 localhost"
  for n in $names; do echo "127.0.0.1 $n"; done
} > target/hosts.new
san="dns:localhost,ip:127.0.0.1"
for n in $names; do san="$san,dns:$n"; done
# make the key store again only when the names changed
if [ ! -f target/stub-keystore.jks ] || ! cmp -s target/hosts.new target/hosts; then
  rm -f target/stub-keystore.jks
  keytool -genkeypair -alias stub-backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost, O=Backend stand-in" -ext "SAN=$san" \
    -keystore target/stub-keystore.jks -storetype JKS -storepass changeit -keypass changeit >/dev/null 2>&1
fi
mv target/hosts.new target/hosts
