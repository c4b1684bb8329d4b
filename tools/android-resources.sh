#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, and runs aapt on the app's resources with theirs:
# target/aar-classes (their classes), target/generated-sources/r (R.java), target/resources.ap_.
set -e
framework=$1
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/aar-classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
rm -rf $t/aar-classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
