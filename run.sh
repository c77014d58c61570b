#!/bin/sh
# Builds the game and starts it in MicroEmulator's window.
#   ./run.sh          the game; PHONE=dir picks the phone's home (default target/phone): its files
#                     (JSR-75 root .microemulator/filesystem) and sent messages (outbox) are kept there
#   ./run.sh radio    BlueCove's emulated Bluetooth radio, which game windows share
#   ./run.sh server   the stand-in score server on 127.0.0.1:18080 (see StackAttack4.jad)
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
CP=target/classes:.:$(cat target/cp.txt)
case "$1" in
    radio) exec java -Dbluecove.emulator.properties=emulator/bluecove.emulator.properties -cp "$CP" \
        com.intel.bluetooth.emu.EmuServer ;;
    server) exec java -cp "$CP" ScoreServer 18080 ;;
esac
PHONE=${PHONE:-target/phone}
mkdir -p "$PHONE/.microemulator/filesystem/fs"
exec java -Duser.home="$PHONE" -Dwma.outbox="$PHONE/outbox" -Dmicroedition.locale=en-US -Dbluecove.stack=emulator \
    -cp "$CP" org.microemu.app.Main --device emulator/device.xml --appclassloader system \
    --propertiesjad StackAttack4.jad --impl org.microemu.cldc.file.FileSystem StackAttack4
