#!/usr/bin/env bash
# Android steps that Maven has no plugin for here: takes each AAR's classes.jar onto one class folder,
# links the app's and the AARs' resources with Debian's aapt into R classes and a resource apk (assets
# inside), and writes the test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
aars=$target/aars x=$target/aar-x classes=$target/aar-classes res=$target/aar-res gen=$target/generated-sources/r
mkdir -p "$x" "$classes" "$res" "$gen" "$target/test-classes/com/android/tools"
framework=/usr/share/android-framework-res/framework-res.apk
packages=() resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$x/$name" ]; then
    unzip -qo "$aar" -d "$x/$name"
    for jar in "$x/$name"/classes.jar "$x/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  fi
  if [ -d "$x/$name/res" ] && [ ! -d "$res/$name" ]; then
    # aapt1 reads neither <id name="x"/> nor the framework attribute android:lStar (API 31).
    cp -r "$x/$name/res" "$res/$name"
    find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
  fi
  if [ -d "$res/$name" ]; then resdirs+=(-S "$res/$name"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/$name/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep . | sort -u | paste -sd:)
rm -rf "$gen" && mkdir -p "$gen"
# Robolectric's merged manifest: the app's, with the activity that Compose's createComposeRule starts.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>|' \
  "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R.java is committed (its ids are pinned in res/values/public.xml).
rm -f "$gen/app/elvetec/R.java"
# core's bytecode reads ColorStateListItem_android_lStar: it reads the library's own lStar attribute.
find "$gen" -name R.java -exec sed -i \
  's|^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.elvetec
PROPS
