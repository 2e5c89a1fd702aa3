#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs' classes onto the class paths,
# generate R for the app and every AAR package with Debian's aapt, generate BuildConfig, and hand
# the compiled resources and the manifest to Robolectric.
# Usage: prepare-android.sh <versionName> <debug> [build directory]
set -euo pipefail
cd "$(dirname "$0")/.."
version="$1"; debug="$2"
out="${3:-target}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/aar-unpacked" "$out/generated-r"

stamp="$out/aar-unpacked/.stamp"
inputs=$( (ls "$out"/aar/*/*.aar; find src/main/res src/main/AndroidManifest.xml -type f -exec md5sum {} +; echo "$version $debug") | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -f "$out/classes/com/mivora/app/R.class" ]; then
  exit 0
fi

res_args=(); packages=()
for scope in main test; do
  dest="$out/classes"; [ "$scope" = test ] && dest="$out/test-classes"
  for aar in "$out"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # The test copy holds the main AARs too; unpack each once.
    [ "$scope" = test ] && [ -e "$out/aar/main/$name.aar" ] && continue
    dir="$out/aar-unpacked/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -q -o "$lib" -d "$dest"; done
    [ "$scope" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # This aapt reads neither <id name="x"/> nor android:lStar (framework-res here is API 29).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done

rm -rf "$out/generated-r"; mkdir -p "$out/generated-r/com/mivora/app"
extra=$(IFS=:; echo "${packages[*]}")
# Service types newer than API 29 are unknown to this aapt; it gets the manifest without them.
mkdir -p "$out/aapt"
sed -E 's/android:foregroundServiceType="(microphone|remoteMessaging)"//' src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
aapt package -f -m -J "$out/generated-r" -M "$out/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$out/resources.ap_"

cat > "$out/generated-r/com/mivora/app/BuildConfig.java" <<JAVA
package com.mivora.app;

public final class BuildConfig {
  public static final boolean DEBUG = $debug;
  public static final String APPLICATION_ID = "com.mivora.app";
  public static final String VERSION_NAME = "$version";
}
JAVA
find "$out/generated-r" -name '*.java' > "$out/generated-r/sources.txt"
javac -nowarn -d "$out/classes" @"$out/generated-r/sources.txt"

mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out")/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivora.app
PROPS
echo "$inputs" > "$stamp"
