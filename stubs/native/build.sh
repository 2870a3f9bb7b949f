#!/bin/sh
# Builds each C stand-in for a native library beside this file, NAME.c into $1/native/libNAME.so (default target),
# with gcc against the JDK's JNI headers; the tests and the start find them through java.library.path.
set -e
t=${1:-target}
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$t/native"
for c in "$(dirname "$0")"/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/lib$n.so" "$c"
done
