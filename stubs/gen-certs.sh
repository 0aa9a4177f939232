#!/bin/bash
# gen-certs.sh OUTDIR PASS: the stand-in's self-signed key pair (server.p12) and a trust store holding
# its certificate (trust.p12). Its subjectAltName names every host of the hosts file beside this script.
set -e
out=$1 pass=$2 hosts=$(dirname "$0")/hosts
[ "$out/trust.p12" -nt "$hosts" ] && exit 0
san=$(grep -v '^#' "$hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')ip:127.0.0.1
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/standin.pem"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" -ext "SAN=$san" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias standin -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -file "$out/standin.pem"
keytool -importcert -noprompt -alias standin -file "$out/standin.pem" -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$pass"
