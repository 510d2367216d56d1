#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each AAR that copy-dependencies put in target/aar,
# puts its classes on the class path (androidx.test ones on the test class path only) and runs
# Debian's aapt over the app's and the AARs' resources: R sources and the resource apk.
# Arguments: project dir, build dir, classes dir, test-classes dir, framework-res.apk.
set -eu
project=$1 target=$2 classes=$3 test_classes=$4 framework=$5
cd "$target/aar"
mkdir -p "$classes" "$test_classes" "$target/generated-sources/r"
res=()
for aar in *.aar; do
  name=${aar%.aar}
  rm -rf "$name" && mkdir "$name" && unzip -qo "$aar" -d "$name"
  case $name in androidx.test.*) out=$test_classes ;; *) out=$classes ;; esac
  for jar in "$name"/classes.jar "$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
  done
  if [ -d "$name/res" ]; then res+=(-S "$PWD/$name/res"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$project/src/main/res" "${res[@]}" \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
