#!/bin/sh
# Starts the game in MicroEmulator's window on the 128x140 device, with the JAD's attributes and with
# RMS kept in files (~/.microemulator/), so saved progress survives a restart.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" org.microemu.app.Main \
    -d host/device128x140.xml --rms file --propertiesjad game.jad "$@" cMIDlet
