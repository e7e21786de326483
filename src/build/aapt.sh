#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support libraries' AARs (classes into
# target/classes, test-scope AAR classes into target/test-aar-classes), merges the assets with
# vtm-themes' render themes, and lets Debian's aapt make R and the compiled resources (.ap_)
# that Robolectric loads.
set -euo pipefail
base="$1"; framework="$2"
t="$base/target"
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/aar-x" "$t/generated-sources/aapt" "$t/assets"
unpack() { # aar-folder class-destination
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="$t/aar-x/$(basename "$a" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && jar xf "$j" && rm -rf META-INF); fi
    done
  done
}
rm -rf "$t/aar-x"/*
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-aar-classes"
rm -rf "$t/assets"; mkdir -p "$t/assets"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$t/assets/"; fi
for j in "$t"/themes/*.jar; do (cd "$t" && jar xf "$j" assets); done
res=(); pkgs=()
for d in "$t"/aar-x/*; do
  case "$(basename "$d")" in *androidx.test*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -A "$t/assets" -I "$framework" -J "$t/generated-sources/aapt" \
  --extra-packages "$extra" -F "$t/app.ap_"
