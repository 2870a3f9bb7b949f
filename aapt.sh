#!/bin/sh
# Unpacks the AAR dependencies that maven-dependency-plugin copied to $1/aar (default target), puts their classes into
# $1/classes, and compiles the app's resources with theirs into R.java (one R per package) and a resource package
# that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -e
t=${1:-target}
for a in "$t"/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || unzip -q -o "$a" -d "$d"; done
res=""; pkgs=""
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$t/generated-sources/r" "$t/aapt" "$t/classes"
cp src/main/AndroidManifest.xml "$t/aapt/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J "$t/generated-sources/r" -F "$t/aapt/resources.ap_"
for d in "$t"/aar/*/; do
  [ -f "$d/classes.jar" ] && (j=$(cd "$d" && pwd)/classes.jar; cd "$t/classes" && jar xf "$j")
done
exit 0
