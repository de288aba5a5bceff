#!/usr/bin/env bash
# STAND-IN for the smart cards (PKCS#11), which this machine doesn't have: SoftHSM2 tokens.
# Makes in DIR (default target/softhsm) a SoftHSM2 configuration with two tokens, PIN 1234:
#   "card"  one key, CN=Tarjeta ACOS5, for the ACOS5, Nano, ACR101I and CryptoID drivers;
#   "dnie"  two keys, CN=DNIe Autenticacion then CN=DNIe Firma, the second the signing key.
# Each driver's library name (Driver.getLibBin) is linked under java.io.tmpdir, the path the program
# computes from Config.PATH_LIBRARY_TEMP, to libsofthsm2.so, and gets a SunPKCS11 configuration
# DIR/<library>.cfg. DIR/java.security registers SunPKCS11 with each of them beforehand, since
# DSS 5.2 would otherwise call a SunPKCS11 constructor that Java 17 no longer has.
# The JVM then needs: SOFTHSM2_CONF=DIR/softhsm2.conf, -Djava.security.properties=DIR/java.security,
# --add-exports jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED and
# --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED.
set -euo pipefail
dir=$(realpath -m "${1:-target/softhsm}")
tmp=${TMPDIR:-/tmp}
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
n=$(grep -c '^security\.provider\.[0-9]' "$java_home/conf/security/java.security")
: > "$dir/java.security"

# token LABEL "LIBRARY..." CN...: a token, its libraries, then its keys in order
token() {
    local label=$1 libraries=$2 slot cfg=
    shift 2
    slot=$(softhsm2-util --init-token --free --label "$label" --pin 1234 --so-pin 123456 | grep -o '[0-9]*$')
    for library in $libraries; do
        ln -sf /usr/lib/softhsm/libsofthsm2.so "$tmp/$library"
        cfg=$dir/$library.cfg
        printf 'name = %s\nlibrary = %s\nslot = %s\n' "${library%%.*}" "$tmp/$library" "$slot" > "$cfg"
        n=$((n + 1))
        echo "security.provider.$n=SunPKCS11 $cfg" >> "$dir/java.security"
    done
    "$(dirname "$0")/keys.sh" "-keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg $cfg -storepass 1234" "$@"
}
token card "libacospkcs11.so libeTPKCS11.so libacr101ipkcs11.so libCryptoIDA_pkcs11.so" "Tarjeta ACOS5"
token dnie "libUsrPkcs11.so" "DNIe Autenticacion" "DNIe Firma"
