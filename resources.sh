#!/usr/bin/env bash
# The resource step of the Maven build (phase generate-sources). It unpacks the AARs that
# copy-dependencies left in target/aar, puts their classes on the class path (target/classes),
# and runs Debian's aapt over the app's, Capacitor's and the AARs' resources. It writes the
# resource apk and assets that Robolectric loads, and the R sources of each package.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/target"
rm -rf aar-unpacked assets generated-sources/r
mkdir -p aar-unpacked assets classes generated-sources/r
cp "$capacitor/assets/native-bridge.js" ../src/main/assets/* assets/
res=(-S ../src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then
    # API 29's framework lacks what the -v30 and newer folders refer to, so they stay out.
    rm -rf "$dir"/res/*-v3[0-9]*
    # aapt 1 knows neither the newer <id name=".."/> tag nor android:lStar (API 31); the latter
    # becomes a local attribute, so that R keeps the field ColorStateListItem_android_lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A assets -F resources.ap_ -J generated-sources/r
