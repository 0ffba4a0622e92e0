#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class path and, for the main build, links the app's resources
# with Capacitor's and every AAR's by Debian's aapt (R classes and the resource apk for Robolectric).
#   resources.sh main TARGET   after copy-dependencies put the runtime AARs in TARGET/aars/main
#   resources.sh test TARGET   after copy-dependencies put the test AARs in TARGET/aars/test
set -euo pipefail
mode=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
if [ "$mode" = test ]; then classes=$target/test-classes; else classes=$target/classes; fi
mkdir -p "$classes"

packages=com.getcapacitor.android
res=(-S "$base/src/main/res" -S "$capacitor/res")
for aar in "$target/aars/$mode"/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  [ "$mode" = main ] || continue
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -d "$dir/res" ]; then
    # Debian's aapt links against Android 10: drop what needs API 31 and later, and its <id/> form.
    rm -rf "$dir"/res/*-v3[1-5]
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done

if [ "$mode" = test ]; then
  mkdir -p "$classes/com/android/tools"
  echo "android_resource_apk=$target/resources.ap_" > "$classes/com/android/tools/test_config.properties"
  exit 0
fi

rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$base/src/main/assets/." "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$packages" -A "$target/assets" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk
