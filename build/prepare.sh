#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars,
# makes R and the resource .apk with Debian's aapt, points Robolectric at that .apk, and builds the
# native core's stand-in (stubs/native) as target/native/libssp-client.so.
# Usage: bash build/prepare.sh <java.home>
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME_DIR="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/aars/unpacked

res_args=()
packages="com.ixverix.dittosenderlib:com.ixverix.dittobarcodes"
for aar in $T/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
for aar in $T/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > $T/aars/tmp.jar && unzip -q -o $T/aars/tmp.jar -d $T/test-classes -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.apk --extra-packages "$packages"

mkdir -p $T/test-classes/com/android/tools
{ echo "android_resource_apk=$(pwd)/$T/resources.apk"
  echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml"; } > $T/test-classes/com/android/tools/test_config.properties

gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o $T/native/libssp-client.so stubs/native/*.c -lpthread
