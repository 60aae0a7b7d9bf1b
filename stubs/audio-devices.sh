#!/usr/bin/env bash
# Stand-in for a sound card: starts PulseAudio (Debian's pulseaudio) with two null sinks. "speaker" is
# the default sink, where the game's sound goes; "mic" feeds the default source (its monitor), which
# the game records from. Feed the microphone with `paplay -d mic FILE.wav`, record the speaker with
# `parec -d speaker.monitor`. Does nothing when a PulseAudio server already answers; one that only
# its PID file shows (left over, unreachable) is passed by, as no PID file is used.
set -e
pactl info >/dev/null 2>&1 && exit 0
config=$(mktemp)
cat > "$config" <<'PA'
load-module module-native-protocol-unix
load-module module-null-sink sink_name=speaker
load-module module-null-sink sink_name=mic
set-default-sink speaker
set-default-source mic.monitor
PA
pulseaudio --daemonize=yes --use-pid-file=no --exit-idle-time=-1 -n -F "$config" 2>/dev/null
