#!/usr/bin/env bash
# Starts the program on this machine with the stand-ins of stubs/ in place of what it can't reach:
# the licence service (refuses every login) and the timestamp authority on loopback, with the
# settings (~/.yurikanan/config.properties) pointed at them; the Windows certificate store read
# from target/run/windows-my.p12 (keys "Ana Soto" and "Luis Rojas"); the SoftHSM2 smart cards of
# softhsm.sh (PIN 1234); and target/run/firma.p12 (key "Ana Soto", password 123456) for "Examinar...".
# Without a display: xvfb-run -a stubs/start.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fx=$(tr ':' '\n' < target/classpath.txt | grep '/org/openjfx/.*-linux\.jar$' | paste -sd:)
cp=target/classes:target/test-classes:$(tr ':' '\n' < target/classpath.txt | grep -v '/org/openjfx/' | paste -sd:)
run=target/run
stubs/softhsm.sh $run/softhsm
rm -f $run/windows-my.p12 $run/firma.p12
stubs/keys.sh "-keystore $run/windows-my.p12 -storetype PKCS12 -storepass 123456" "Ana Soto" "Luis Rojas"
stubs/keys.sh "-keystore $run/firma.p12 -storetype PKCS12 -storepass 123456" "Ana Soto"
providers=$(grep -c '^security\.provider\.[0-9]' "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/conf/security/java.security")
providers=$((providers + $(wc -l < $run/softhsm/java.security)))
echo "security.provider.$((providers + 1))=stubs.WindowsStoreProvider" >> $run/softhsm/java.security

java -cp "$cp" stubs.LicenceService 18081 &
java -cp "$cp" stubs.TimestampAuthority 18082 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
settings=~/.yurikanan/config.properties
mkdir -p ~/.yurikanan
touch $settings
sed -i '/^url\(Licencia\|Camerfirma\)=/d' $settings
printf 'urlLicencia=http://127.0.0.1:18081/\nurlCamerfirma=http://127.0.0.1:18082/\n' >> $settings

SOFTHSM2_CONF=$PWD/$run/softhsm/softhsm2.conf java --module-path "$fx" --add-modules javafx.controls,javafx.fxml \
    --add-exports jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED \
    --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
    -Djava.security.properties=$run/softhsm/java.security \
    -Dwindows.my.file=$run/windows-my.p12 -Dwindows.my.password=123456 \
    -cp "$cp" com.oblatix.yurikanan.MainApp "$@"
