#!/bin/sh
# Builds the native host stand-in (stubs/nxhost.c, see its top comment) for every host bundle
# that Profile names: <outdir>/libnxhost_<bundle>.so and <outdir>/libnxlaunch_<bundle>.so.
# Usage: sh stubs/build.sh <java.home> <outdir>   (java.home may be the JDK or its jre/ folder)
set -e
JAVA_HOME_DIR=${1:?usage: build.sh <java.home> <outdir>}
OUT=${2:?usage: build.sh <java.home> <outdir>}
HERE=$(cd "$(dirname "$0")" && pwd)
PROFILE="$HERE/../src/main/java/dev/daltavik/android/Profile.java"

# jni.h sits in <jdk>/include; a java.home ending in /jre has it one folder up.
INC=""
for d in "$JAVA_HOME_DIR" "$JAVA_HOME_DIR/.."; do
    if [ -f "$d/include/jni.h" ]; then INC="$d/include"; break; fi
done
[ -n "$INC" ] || { echo "build.sh: no include/jni.h under $JAVA_HOME_DIR" >&2; exit 1; }

# Bundle names: the third argument of each `new Profile(...)` in Profile.java.
BUNDLES=${NX_BUNDLES:-$(grep -o 'new Profile("[^"]*", *"[^"]*", *"[^"]*"' "$PROFILE" \
    | sed 's/.*"\([^"]*\)"$/\1/' | sort -u)}
[ -n "$BUNDLES" ] || { echo "build.sh: no bundle names found in $PROFILE" >&2; exit 1; }

mkdir -p "$OUT"
echo 'void nxlaunch_stub(void) {}' > "$OUT/nxlaunch.c"
for b in $BUNDLES; do
    gcc -shared -fPIC -O2 -Wall -Wno-unused-variable -Wno-unused-but-set-variable \
        -I"$INC" -I"$INC/linux" -DNX_BUNDLE="\"$b\"" \
        -o "$OUT/libnxhost_$b.so" "$HERE/nxhost.c"
    gcc -shared -fPIC -o "$OUT/libnxlaunch_$b.so" "$OUT/nxlaunch.c"
done
rm -f "$OUT/nxlaunch.c"
echo "build.sh: host stand-in built for: $(echo $BUNDLES)"
