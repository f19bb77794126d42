#!/usr/bin/env bash
# Starts the app against the stand-in portal: stubs/portal.py with stubs/sample.json on this machine,
# then MainActivity under Robolectric (AppLauncher) with the JVM's proxy and trust-store settings
# pointed at it. Prints what the main screen shows, and the posts the portal got, then stops both.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORTAL_PORT:-8765}
work=$(mktemp -d)
python3 stubs/portal.py "$port" stubs/sample.json "$work" &
portal=$!
trap 'kill $portal 2>/dev/null; rm -rf "$work"' EXIT
for _ in $(seq 100); do
    (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    kill -0 $portal && sleep 0.1
done
keytool -importcert -noprompt -alias medcheck -file "$work/cert.pem" -keystore "$work/trust.p12" \
    -storetype PKCS12 -storepass changeit > /dev/null 2>&1
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dextra.argLine="\
-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port \
-Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
