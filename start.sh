#!/usr/bin/env bash
# Builds the app, starts the server replacement (stubs/server) and runs the app in MicroEmulator's window.
# Settings (environment): PORT (server port, 8089), LAT/LON (the phone's GPS position), CONTACTS (contacts file),
# SMS_OUT (where sent SMS are written), HEADLESS=1 (no window).
set -e
cd "$(dirname "$0")"
mvn -B -q --no-transfer-progress -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
PORT=${PORT:-8089}
java -cp "$CP" -Dstub.data=stubs/server/data stubserver.StubServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
MAIN=org.microemu.app.Main
[ -n "$HEADLESS" ] && MAIN=org.microemu.app.Headless
java -cp "$CP" -Djava.awt.headless=${HEADLESS:+true} \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -Dstub.lat="${LAT:-40.4168}" -Dstub.lon="${LON:--3.7038}" \
  -Dstub.contacts="${CONTACTS:-stubs/device/contacts.txt}" -Dstub.smsOut="${SMS_OUT:-target/sms.txt}" \
  -DCellID=3039 -DIMSI=214070000000000 -DLacAreaCode=3E8 \
  $MAIN --appclassloader system --propertiesjad app.jad MIDlet
