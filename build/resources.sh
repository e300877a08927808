#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and makes R.java and the resource apk with aapt.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/generated-sources/r"
res_args=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d "$T/classes" || [ $? -eq 11 ]; }
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
