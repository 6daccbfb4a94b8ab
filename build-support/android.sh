#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, called by pom.xml:
#   main: unpack the main AARs' classes into target/classes and make R (and the resource apk) with aapt;
#   test: unpack the test AARs' classes into target/test-classes and tell Robolectric where the app is.
set -euo pipefail
mode=$1; target=$2; framework=$3
base=$(cd "$target/.." && pwd)

unpack() { # unpack <aar dir> <classes dir>: every AAR's classes, and each one's folder under target/aar-unpacked
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

case $mode in
main)
  unpack "$target/aar/main" "$target/classes"
  res=(); packages=()
  for aar in "$target"/aar/main/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (newer than framework-res).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
  ;;
test)
  unpack "$target/aar/test" "$target/test-classes"
  mkdir -p "$target/test-classes/com/android/tools" "$target/assets"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.quameto.guardian
PROPS
  ;;
esac
