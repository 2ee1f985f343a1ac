#!/usr/bin/env bash
# Unpacks the AARs onto the class path and runs Debian's aapt: R for the app and for each AAR's package,
# and the resources apk (with the assets) that Robolectric reads.
# usage: build-res.sh main|test BASEDIR BUILDDIR
set -euo pipefail
kind=$1 base=$2 out=$3
if [ "$kind" = test ]; then files=$out/aar-files-test aars=$out/aars-test classes=$out/test-classes
else files=$out/aar-files aars=$out/aars classes=$out/classes; fi
mkdir -p "$aars" "$classes"
res=() pkgs=()
for aar in "$files"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) dir=$aars/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
[ "$kind" = test ] && exit 0
mkdir -p "$out/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/app.ap_"
