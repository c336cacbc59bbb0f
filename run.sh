#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator, with this terminal as the console on comm:USB0.
# Build first (mvn -B verify). The A: drive is $HOME/.microemulator/filesystem/A:/ (created when
# missing); JAVA_OPTS may set the stand-ins' switches, e.g. -Dlevels=DIR -Dcom1.unplug=SECONDS.
cd "$(dirname "$0")" || exit 1
mkdir -p "$HOME/.microemulator/filesystem/A:"
exec java -Djava.awt.headless=true -Duser.home="$HOME" $JAVA_OPTS \
    -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Headless --appclassloader system --impl org.microemu.cldc.file.FileSystem \
    --quit com.dornelia.gbgs5.Main
