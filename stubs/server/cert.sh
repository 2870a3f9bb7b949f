#!/bin/sh
# Stand-in TLS material for the stand-in servers: a self-signed certificate for the app's server host names
# (see hosts beside this file), made once per build folder with the JDK's keytool, and a trust store that holds it.
set -e
d=${1:-target}/stub-tls
[ -f "$d/truststore.p12" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
  -ext "SAN=dns:localhost,dns:auth.example,dns:signportal.example,dns:play.google.com,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore "$d/server.p12" -storepass changeit -alias server -file "$d/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$d/truststore.p12" -storetype PKCS12 -storepass changeit -alias server \
  -file "$d/server.cer" >/dev/null 2>&1
