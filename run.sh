#!/usr/bin/env bash
# Starts one of the three programs under Xvfb, from the assets folder that holds their data and art;
# or, with "test", builds and runs the tests under Xvfb (the program tests open real windows).
#   ./run.sh demonshymn|heli_robo|princess [program arguments]
#   ./run.sh test [maven arguments]
# Environment: DISPLAY_NUM (default 99), SCREEN (default 1280x720x24), BUILD_DIR (default target).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
case "${1:-}" in
  demonshymn) main=com.dranotec.demonshymn.DemonsHymnMain ;;
  heli_robo)  main=com.dranotec.heli_robo.Main ;;
  princess)   main=com.dranotec.princess.Main ;;
  test)       main= ;;
  *) echo "usage: $0 demonshymn|heli_robo|princess|test [args]" >&2; exit 2 ;;
esac
shift

# Xvfb, xrandr (LWJGL2 reads the display modes with it), and on arm64 Debian's LWJGL2 and OpenAL natives.
pkgs="xvfb x11-xserver-utils"
[ "$(uname -m)" = aarch64 ] && pkgs="$pkgs liblwjgl-java-jni libopenal1"
missing=$(for p in $pkgs; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
[ -z "$missing" ] || { apt-get update -qq && apt-get install -y -qq --no-install-recommends $missing; }

cd "$here"
bdir=${BUILD_DIR:-$here/target}
natives=
if [ "$(uname -m)" = aarch64 ]; then
  # The LWJGL natives on Maven Central are x86 builds; libGDX extracts liblwjgl64.so and libopenal64.so
  # from the first jar on the classpath that holds them.
  mkdir -p "$bdir/natives"
  cp /usr/lib/jni/liblwjgl.so "$bdir/natives/liblwjgl64.so"
  cp /usr/lib/aarch64-linux-gnu/libopenal.so.1 "$bdir/natives/libopenal64.so"
  (cd "$bdir/natives" && jar cf ../natives-arm64.jar liblwjgl64.so libopenal64.so)
  natives="$bdir/natives-arm64.jar:"
fi
export ALSOFT_DRIVERS=${ALSOFT_DRIVERS:-null}
screen="-screen 0 ${SCREEN:-1280x720x24}"

if [ -z "$main" ]; then
  exec xvfb-run -a -s "$screen" mvn -B -Dbuild.dir="$bdir" test "$@"
fi

# The program runs from its jar (the update job hands the jar's path to the updater).
mvn -q -B -Dbuild.dir="$bdir" package -DskipTests dependency:build-classpath -Dmdep.outputFile="$bdir/classpath.txt"
cp="$natives$bdir/dranotec-1.0-SNAPSHOT.jar:$(cat "$bdir/classpath.txt")"

cd "$here/assets"
exec xvfb-run -n "${DISPLAY_NUM:-99}" -s "$screen" java -cp "$cp" "$main" "$@"
