#!/usr/bin/env bash
# Run by exec-maven-plugin in the compile phase: builds each stand-in native library
# stubs/native/<name>.c into OUT/lib<name>.so with gcc, for the machine it runs on.
# Usage: native.sh OUT JAVA_HOME
set -euo pipefail
OUT=$1
JH=$2
mkdir -p "$OUT"
for src in stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  lib=$OUT/lib$name.so
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$lib" "$src"
  fi
done
