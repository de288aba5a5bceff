#!/usr/bin/env bash
# Signing keys for the stand-ins: keys.sh "KEYTOOL KEYSTORE OPTIONS" CN... puts in that keystore one
# RSA key per common name (its alias), each certified by a throwaway test CA, as
# real signing certificates are (DSS 5.2 takes a self-signed one for a complete XAdES-LT signature).
set -euo pipefail
read -r -a store <<< "$1"
shift
keytool -genkeypair "${store[@]}" -alias ca -dname "CN=Test CA" -ext bc:c -keyalg RSA
for cn in "$@"; do
    keytool -genkeypair "${store[@]}" -alias "$cn" -dname "CN=$cn" -signer ca -keyalg RSA -validity 3650
done
keytool -delete "${store[@]}" -alias ca
