#!/bin/sh
# Builds the stand-in native libraries libgcinimclient.so and libts_edit.so into the folder $1
# with the machine's gcc and the JDK's JNI headers.
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
inc="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall $inc -Wl,-soname,libgcinimclient.so -o "$out/libgcinimclient.so" "$src/engine.c" -lpthread
gcc -shared -fPIC -O2 -Wall $inc -o "$out/libts_edit.so" "$src/ts_edit.c" \
	-L"$out" -Wl,--no-as-needed -lgcinimclient -Wl,-rpath,'$ORIGIN'
