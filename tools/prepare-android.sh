#!/usr/bin/env bash
# Build helper run by Maven: unpacks the AARs Maven copied into target/aar (main) or target/aar-test (test),
# puts their classes on the class path and, for main, runs aapt over the app's and the libraries' resources:
# target/generated-sources/r (R classes) and target/resources.ap_ (what Robolectric loads).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ "$1" = test ]; then
  for aar in "$T"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-test-x/$(basename "$aar" .aar)"; mkdir -p "$d" "$T/test-classes"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$T/test-classes"; done
  done
  exit 0
fi
FRAMEWORK_RES=$2
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x"
# caldroid and the bitmap cache are built on the old support library; the app runs on androidx.
JETIFIER_CP=$(ls "$T"/jetifier/*.jar | tr '\n' ':')
for lib in "$T"/aar/caldroid-*.aar "$T"/jetify-jars/*.jar; do
  [ -e "$lib" ] || continue
  java -cp "$JETIFIER_CP" tools/Jetify.java "$lib" "$lib.jetified" && mv "$lib.jetified" "$lib"
done
for jar in "$T"/jetify-jars/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; done
RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); d="$T/aar-x/$name"
  case "$name" in support-v4-*) continue;; esac   # replaced by androidx after jetifying caldroid
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 refuses a format on android: attributes inside declare-styleable (constraintlayout).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
