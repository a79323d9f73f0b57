#!/bin/bash
# Builds the native stand-ins in this folder into <out dir>, which surefire puts on java.library.path.
set -euo pipefail
out=$1; here=$(cd "$(dirname "$0")" && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for src in "$here"/*.c; do
  [ -f "$src" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/lib$(basename "$src" .c).so" "$src"
done
