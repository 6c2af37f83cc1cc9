#!/usr/bin/env bash
# Android packaging steps that Maven has no plugin for, run in generate-sources:
# puts the classes of the AAR libraries on the class paths, and has Debian's aapt compile the
# manifest and every res/ into the resource package Robolectric loads, making R for the app and
# for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar"

extract() { # aar, classes dir, unpack dir
  rm -rf "$3"; mkdir -p "$3"; unzip -q -o "$1" -d "$3"
  for jar in "$3"/classes.jar "$3"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    extract "$aar" "$T/classes" "$d"
    # aapt v1 knows neither android:lStar (API 31) nor the <id name=".."/> shorthand.
    if [ -d "$d/res" ]; then
      grep -rlZ 'lStar' "$d/res" | xargs -0 -r sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' || true
      grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  extract "$aar" "$T/test-classes" "$T/aar/test-$(basename "$aar" .aar)"
done

R="$T/generated-sources/r"
rm -rf "$R"; mkdir -p "$R"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^es\.briladex\.app$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$R" --extra-packages "$extra" -F "$T/resources.ap_"
# The app keeps its own R.java (its ids are pinned by res/values/public.xml).
rm -f "$R/es/briladex/app/R.java"
# androidx.core reads ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar.
grep -rlZ 'ColorStateListItem_lStar' "$R" | xargs -0 -r perl -0pi -e \
  's/(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\w+);)/$1\n        public static final int ColorStateListItem_android_lStar = $2;/'

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=es.briladex.app
PROPS
