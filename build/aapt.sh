#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and the resources apk with aapt.
# Arguments: the build folder (target) and the framework-res.apk to link against.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages="pl.net.ixtetro.NativeMedAbbrev"
for kind in main test; do
  out="$target/classes"
  [ "$kind" = test ] && out="$target/test-classes"
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" \
  --custom-package eu.ixtetro.NativeMedAbbrevLib --extra-packages "$packages" \
  -F "$target/resources.ap_"
# The source tree has its own Manifest class for the declared permission.
find "$target/generated-sources/r" -name Manifest.java -delete
