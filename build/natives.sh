#!/bin/bash
# Builds the native particle library stand-in (stubs/native) for this machine into target/native,
# the java.library.path of the tests and the start commands.
set -e
cd "$(dirname "$0")/.."
out=target/native/libnative-particles-lib.so
src=stubs/native/native-particles-lib.c
[ -f "$out" ] && [ "$out" -nt "$src" ] && exit 0
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$src"
