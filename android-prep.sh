#!/bin/sh
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put
#   main AARs in target/aar-main and all AARs (incl. test-only ones) in target/aar-test.
# 1. unpacks each AAR to target/aars/<name>/ and its classes.jar (+ libs/*.jar) into
#    target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor),
#    so javac and surefire see them (Maven puts no AAR on a class path);
# 2. runs Debian's aapt: R.java for the app and every AAR package, and target/resources.ap_
#    (the resource apk that Robolectric reads through com/android/tools/test_config.properties).
# usage: android-prep.sh <basedir> <framework-res.apk>
set -eu
base=$1; fw=$2; t=$base/target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # $1 = .aar file, $2 = where its classes go
  d=$t/aars/$(basename "$1" .aar)
  mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  return 0
}

res_args=""; pkgs=""
for a in "$t"/aar-main/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a" "$t/classes"
  d=$t/aars/$(basename "$a" .aar)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="${pkgs:+$pkgs:}$p"
  [ -d "$d/res" ] && res_args="$res_args -S $d/res"
done
for a in "$t"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$t/aar-main/$(basename "$a")" ] && continue
  unpack "$a" "$t/test-classes"
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res_args \
  ${pkgs:+--extra-packages $pkgs} \
  -I "$fw" \
  -F "$t/resources.ap_"
