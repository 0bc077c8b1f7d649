#!/usr/bin/env bash
# Android pre-build step for a plain Maven build (no SDK, no Android Gradle plugin). Run by
# exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aars/{main,test}/.
#   1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test)
#   2. aapt v1: src/main/res + res/ of every main AAR -> target/resources.ap_ (Robolectric reads it)
#      and R.java for the app package, every AAR package that has res/ and the extra packages ($3,
#      colon-separated); the R classes are compiled straight into target/classes.
# usage: android-prep.sh <basedir> <build-dir> [extra:packages]
set -euo pipefail
basedir=$1
target=$2
extra=${3:-}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$target/generated-sources/r
res=(-S "$basedir/src/main/res")   # first -S wins in aapt v1: app resources override libraries
pkgs=()

for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 knows the framework of API 29: drop the resource folders for API 30 and later
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      # aapt2-era values -> aapt v1: <id name="x"/> => <item type="id" name="x"/>; drop format= on
      # android: attrs re-declared inside a styleable; android:lStar (API 31) leaves the styleable,
      # its R field is restored below
      find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e '
        s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr((?:\s+\w+="[^"]*")*?)\s+format="[^"]*"((?:\s+\w+="[^"]*")*?\s+name="android:)}{<attr$1$2}g;
        s{(<attr(?:\s+\w+="[^"]*")*?\s+name="android:[^"]*"(?:\s+\w+="[^"]*")*?)\s+format="[^"]*"}{$1}g;
        s/<attr name="android:lStar"\s*\/>//g;
      ' {} +
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
  done
done

# aapt v1 rejects forward @id/ references that aapt2 accepts: declare every id listed in the AARs'
# R.txt in one more res dir, passed last (the last -S is aapt v1's base package).
mkdir -p "$target/aapt1-ids/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  cat "$target"/aars/main/*/R.txt 2>/dev/null \
    | awk '$1 == "int" && $2 == "id" { print "  <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > "$target/aapt1-ids/values/ids.xml"
res+=(-S "$target/aapt1-ids")

[ -n "$extra" ] && pkgs+=(${extra//:/ })
opts=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
[ -d "$basedir/src/main/assets" ] && opts+=(-A "$basedir/src/main/assets")

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" "${opts[@]}" \
  -J "$gen" -F "$target/resources.ap_"
# the androidx.core classes read ColorStateListItem_android_lStar: point it at the app attr lStar
find "$gen" -name R.java -exec perl -pi -e \
  's{^(\s*public static final int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n        public static final int ColorStateListItem_android_lStar=$2;}' {} +
javac -nowarn -encoding UTF-8 -d "$target/classes" $(find "$gen" -name R.java)
echo "android-prep: resources.ap_ + R for the app and: ${pkgs[*]}"
