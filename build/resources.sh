#!/usr/bin/env bash
# The build's resource step, run by Maven (exec-maven-plugin, generate-sources) after
# maven-dependency-plugin has copied the AARs to target/aar/{main,test}: it unpacks each AAR,
# puts its classes where javac and the tests find them, and runs Debian's aapt to make R.java
# for the app and for every AAR package with resources, the resource apk, and the
# test_config.properties that Robolectric reads. Everything it writes stays under target/.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$aar/test-classes" "$target/test-classes/com/android/tools" "$gen"

unpack() { # unpack AAR $1 into $2 and its classes (classes.jar, libs/*.jar) into $3
  rm -rf "$2"; mkdir -p "$2"; unzip -q -o "$1" -d "$2"
  for jar in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$3" -x 'META-INF/*' >/dev/null
  done
  return 0
}

res_dirs=(); packages=()
for file in "$aar"/main/*.aar; do
  name=$(basename "$file" .aar); dir=$aar/unpacked/$name
  unpack "$file" "$dir" "$target/classes"
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Debian's aapt rejects <id name="x"/> where it expects an item
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml 2>/dev/null || true
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  # play-services-auth refers to play-services-base's drawables: base goes first
  case "$name" in play-services-base-*) res_dirs=(-S "$dir/res" "${res_dirs[@]}") ;; *) res_dirs+=(-S "$dir/res") ;; esac
done
for file in "$aar"/test/*.aar; do # AARs that only the tests use (Robolectric's own)
  name=$(basename "$file" .aar)
  [ -f "$aar/main/$name.aar" ] || unpack "$file" "$aar/unpacked/$name" "$aar/test-classes"
done

aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=kr.norrario.acm
CONFIG
