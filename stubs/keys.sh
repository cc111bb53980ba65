#!/usr/bin/env bash
# Makes, where they are missing, the keys for a local run and the tests (not committed):
# the merchant private key (stubs/keys/apiclient_key.pem) and the WeChat Pay platform key and
# certificate of the stand-in (stubs/keys/platform_key.pem, stubs/keys/platform_cert.pem). Needs openssl.
set -e
mkdir -p "$(dirname "$0")/keys"
cd "$(dirname "$0")/keys"
[ -f apiclient_key.pem ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out apiclient_key.pem 2>/dev/null
[ -f platform_cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=WeChat Pay stand-in" \
    -keyout platform_key.pem -out platform_cert.pem 2>/dev/null
