#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class path, compiles the
# resources with aapt2 into R.java and resources.ap_, and tells Robolectric where they are.
# Usage: android.sh <target dir> <project dir> <framework-res.apk>
set -euo pipefail
t=$1 base=$2 fw=$3
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for kind in main:classes test:test-classes; do
  for a in "$t/aar/${kind%%:*}"/*.aar; do
    [ -e "$a" ] || continue
    unzip -p "$a" classes.jar > "$t/aar/classes.jar" || continue
    unzip -qo "$t/aar/classes.jar" -d "$t/${kind#*:}"
  done
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res.zip"
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" \
  --java "$t/generated-sources/r" -o "$t/resources.ap_" "$t/res.zip"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=online.evderex.tv\n' \
  "$base/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
