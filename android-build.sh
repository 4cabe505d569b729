#!/usr/bin/env bash
# Build step the Maven build runs in generate-sources (see pom.xml): unpacks the AndroidX AARs,
# links src/main/res with Debian's aapt into R and target/app.apk, writes Robolectric's
# test_config.properties and compiles the native library's stand-in (stubs/native).
# Arguments: target folder, framework-res.apk, java.home.
set -e
T=$1; FRAMEWORK=$2; JH=$3
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
for aar in $(find "$T/aar" -name '*.aar' | sort); do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$aar")
  case $aar in */test/*) out=$T/test-classes ;; *) out=$T/classes; [ -d "$d/res" ] && RES+=(-S "$d/res") ;; esac
  if [ -f "$d/classes.jar" ]; then (cd "$out" && unzip -qo "$d/classes.jar" -x 'META-INF/*'); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -J "$T/generated-sources/r" -F "$T/app.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daltara.hiviewplus2\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/libdrabeto_client.so" stubs/native/drabeto_client.c
