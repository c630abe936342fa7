#!/bin/sh
# Stand-in for the real sites' TLS certificates: makes one self-signed (CA-less) certificate whose
# SANs cover every hostname the stand-in server (standin.py) answers for, and a Java trust store
# holding it, so a JVM run with -Djavax.net.ssl.trustStore trusts the stand-in.
# Usage: certs.sh DIR   -> DIR/cert.pem, DIR/key.pem, DIR/truststore.jks (password "changeit")
set -e
dir=${1:?usage: certs.sh DIR}
mkdir -p "$dir"
hosts="www.showroom-live.com api.idn.app mobile-api.idntimes.com www.idn.app www.tiktok.com huggingface.co localhost"
san=""
for h in $hosts; do san="${san:+$san,}DNS:$h"; done
san="$san,IP:127.0.0.1"
rm -f "$dir/cert.pem" "$dir/key.pem" "$dir/truststore.jks"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=elvetec-standin" \
    -addext "subjectAltName=$san" -addext "extendedKeyUsage=serverAuth" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias elvetec-standin -file "$dir/cert.pem" \
    -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
echo "$dir/truststore.jks"
