#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of every AAR that maven-dependency-plugin
# copied (main ones into target/classes, test ones into target/test-classes) and runs aapt over the
# app's and the AARs' resources, giving R for every package and the resource APK Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-x
res=(); pkgs=()
unpack() { # $1 copied AARs, $2 where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$x"; unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$2"
    for jar in "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"; done
    if [ "$2" = $t/classes ]; then
      [ -d "$x/res" ] && res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
