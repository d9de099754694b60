#!/usr/bin/env bash
# Unpacks the AAR dependencies into the class folders and builds R and the resource
# package with aapt. Run by Maven in generate-sources (see pom.xml).
set -euo pipefail
FRAMEWORK_RES="$1"
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r"

unpack() {  # $1 aar file, $2 class folder
  local dir="$T/aar/$(basename "$1" .aar)"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
  done
  return 0
}

res_args=(); packages=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$T/test-classes"
done

# flexible-adapter's classes are stamped class version 65 though they use no newer API.
find "$T/classes/eu/davidea" -name '*.class' -print0 2>/dev/null \
  | xargs -0 -r perl -0777 -pi -e 'substr($_, 6, 2) = "\x00\x3d" if substr($_, 6, 2) eq "\x00\x41"'

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'dalvovia.com.spokeomobile' | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dalvovia.com.spokeomobile
PROPS
