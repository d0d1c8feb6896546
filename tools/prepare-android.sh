#!/usr/bin/env bash
# Unzips the copied AARs (classes onto the class path, res for aapt) and runs Debian's aapt,
# which writes R for the app and for each library package with resources, and the resources
# apk that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aars" "$T/aar" "$T/classes" "$T/generated-sources/r"
res=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip exits 11 when a jar holds nothing but META-INF
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes" || [ $? -eq 11 ]; }
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
packages=android.support.v7.appcompat:android.support.design:android.support.compat
packages+=:android.support.coordinatorlayout:android.support.transition
packages+=:android.support.v7.recyclerview:android.support.v7.cardview
packages+=:android.support.mediacompat:com.facebook.drawee
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  --custom-package com.draravan.cfpapp --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# aapt writes a Manifest class for the declared permission; the app's own Manifest.java holds it.
rm -f "$T/generated-sources/r/com/draravan/cfpapp/Manifest.java"
