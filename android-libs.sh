#!/usr/bin/env bash
# Run by the pom with the local Maven repository as $1. Fetches one by one the androidx and Cordova
# artifacts that Capacitor needs (Maven can't resolve their closure), unpacks their classes into
# target/classes, compiles all resources with aapt (R into target/r, for the libraries only) and tells
# Robolectric where they are.
set -eu
repo=$1 t=target cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes/com/android/tools $t/aar $t/r
res=() pkgs=
fetch() {
  IFS=: read -r g a v p <<< "$1"
  f=$repo/${g//.//}/$a/$v/$a-$v.$p
  [ -f "$f" ] || mvn -q dependency:get -Dmaven.repo.local="$repo" -Dtransitive=false -Dartifact="$1"
}
# aapt links against android-all 14: it can't read 15, and Debian's framework-res lacks android:lStar.
fetch org.robolectric:android-all:14-robolectric-10818077:jar
android=$f
for c in androidx.activity:activity:1.11.0:aar androidx.appcompat:appcompat:1.7.1:aar \
  androidx.appcompat:appcompat-resources:1.7.1:aar androidx.arch.core:core-runtime:2.2.0:aar \
  androidx.coordinatorlayout:coordinatorlayout:1.3.0:aar androidx.core:core:1.17.0:aar \
  androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.fragment:fragment:1.8.9:aar \
  androidx.lifecycle:lifecycle-runtime:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar androidx.savedstate:savedstate:1.2.1:aar \
  androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.webkit:webkit:1.14.0:aar \
  org.apache.cordova:framework:14.0.1:aar androidx.test:monitor:1.8.0:aar \
  androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar \
  androidx.collection:collection-jvm:1.4.2:jar androidx.lifecycle:lifecycle-common:2.6.2:jar \
  org.jetbrains.kotlin:kotlin-stdlib:2.0.21:jar; do
  fetch $c
  if [ $p = jar ]; then unzip -qo "$f" -d $t/classes; continue; fi
  d=$t/aar/$a
  rm -rf $d && unzip -qo "$f" -d $d && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets -I $android -F $t/resources.ap_ -m -J $t/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
