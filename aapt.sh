#!/usr/bin/env bash
# Builds what the Android Gradle plugin would: unpacks the AARs Maven copied to target/aar, puts
# their classes on the class path (target/classes), and links every resource with Debian's aapt
# into the resource apk and R classes Robolectric loads. The app's own R.java is committed and kept.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes/com/android/tools" "$t/gen"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not take <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
  -J "$t/gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
rm "$t/gen/live/openmedia/calendaros/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=live.openmedia.calendaros
PROPS
