#!/bin/sh
# Makes, at build time, the key pair of the stand-in https servers and a trust store that holds its certificate.
# Nothing of it is committed. Run from target/.
set -e
mkdir -p stubs
[ -f stubs/trust.jks ] && exit 0
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext SAN=dns:www.nimbus.example,dns:pairing.example,dns:www.player-vendor.example,dns:www.player-downloads.example,dns:www.streamer.example,dns:localhost \
  -keystore stubs/server.jks -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stubs -keystore stubs/server.jks -storepass changeit -file stubs/server.cer
keytool -importcert -alias stubs -file stubs/server.cer -keystore stubs/trust.jks -storepass changeit -noprompt
