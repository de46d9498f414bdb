#!/usr/bin/env bash
# Builds the stand-in updater.jar and starts the stand-in update server on this machine.
#   stubs/update-server/start.sh [version.txt line] [port]    default: "1.02 1.01" 8088
# The shipped assets/dat/u_config.dat (u_path) and assets/dat/settings.dat (update_service_url) point the games here.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
build=$(mktemp -d)
javac -d "$build" "$here/../updater/Updater.java"
printf 'Main-Class: Updater\n' > "$build/manifest.txt"
jar cfm "$build/updater.jar" "$build/manifest.txt" -C "$build" Updater.class
exec java "$here/UpdateServer.java" "${2:-8088}" player secret "${1:-1.02 1.01}" "$build/updater.jar"
