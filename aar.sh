#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR (all scopes, incl. test) to $T/aar/.
# Puts AAR classes into $T/classes, generates R.java (app + each AAR package) and $T/resources.ap_.
set -euo pipefail
T=${1:-target}; RES=(-S src/main/res); PKGS=()
rm -rf "$T"/aar/*/                      # unpacked dirs of earlier builds
mkdir -p "$T"/classes
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; unzip -q "$a" -d "$d"; rm "$a"   # consumed: next build copies a fresh set (no stale versions)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T"/classes; done
  [ -d "$d"/res ] && RES+=(-S "$d"/res)
  [ -s "$d"/R.txt ] && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml))
done
# aapt v1 fixes: drop API 31 attr unknown to its framework-res; rewrite aapt2-only <id name=".."/> shorthand
sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/' "$T"/aar/*/res/values*/*.xml
mkdir -p "$T"/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T"/generated-sources/r -F "$T"/resources.ap_
# androidx.core still reads R.styleable.ColorStateListItem_android_lStar (API>=31 path): alias it to the app:lStar index
find "$T"/generated-sources/r -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
