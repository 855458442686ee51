#!/usr/bin/env bash
# Builds NM and starts it in MicroEmulator 2.0.2, on a device whose Backspace is the clear key.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.classpath
exec java -cp "emulator:target/classes:$(cat target/emulator.classpath)" org.microemu.app.Main --device org/microemu/device/default/nm.xml NM
