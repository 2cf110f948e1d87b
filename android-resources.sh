#!/usr/bin/env bash
# Unpacks the support aars (classes into the class folders) and runs Debian's aapt, which makes
# R for the app and appcompat and the resource apk that Robolectric reads.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")"

unpack() { # <aar folder> <class folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        (cd "$2" && jar xf "$dir/classes.jar")
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$target"/aar/unpacked/appcompat-v7-*/res \
    -A src/main/assets -I "$framework" -F "$target/resources.ap_"
