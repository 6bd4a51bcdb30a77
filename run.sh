#!/bin/sh
# Builds the game if needed and opens it in MicroEmulator's window on a 240x320 screen.
# Where there is no display, the window opens under Xvfb (xvfb-run).
cd "$(dirname "$0")" || exit 1
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf"
if [ ! -f target/midlet-1.0.jar ] || [ -n "$(find src pom.xml -newer target/midlet-1.0.jar | head -1)" ]; then
    mvn -q -B package -DskipTests || exit 1
fi
[ -f target/emulator.cp ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp || exit 1
set -- java -cp "$(cat target/emulator.cp)" org.microemu.app.Main --resizableDevice 240 320 \
    --appclasspath target/midlet-1.0.jar Control.MainMIDlet
if [ -z "$DISPLAY" ]; then
    if ! command -v xvfb-run >/dev/null; then
        echo "No display: install xvfb (apt-get install xvfb) to open the window under Xvfb." >&2
        exit 1
    fi
    set -- xvfb-run -a -s "-screen 0 800x600x24" "$@"
fi
exec "$@"
