#!/bin/bash
# Build step (run by Maven in generate-sources): makes the six database chunk assets from
# src/main/sql/zalsaLix.sql and generates R (and Manifest) with Debian's aapt.
set -e
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target
rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$out/assets/"; fi
if [ -f src/main/sql/zalsaLix.sql ]; then
  rm -f "$out/zalsaLix.sqlite"
  sqlite3 "$out/zalsaLix.sqlite" < src/main/sql/zalsaLix.sql
  split -n 6 -d -a 3 --numeric-suffixes=1 "$out/zalsaLix.sqlite" "$out/assets/zalsaLix.sqlite.chunk"
fi
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A "$out/assets" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages au.com.zalsalix
