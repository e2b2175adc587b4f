#!/bin/sh
# Unpacks the AAR dependencies, puts their classes into target/classes, links src/main/res with
# their resources into target/resources.ap_ and writes the R classes.
set -e
res="" pkgs=""
mkdir -p target/classes target/generated-sources/r
for f in target/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d=target/aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt 1 reads ids only in the older <item type="id"> form.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
extra=""
[ -n "$pkgs" ] && extra="--extra-packages ${pkgs#:}"
# Raw assets (src/main/assets, and src/test/assets for the tests) go into the apk as well.
assets=""
for a in src/main/assets src/test/assets; do [ -d "$a" ] && assets="$assets -A $a"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  $assets -F target/resources.ap_ $extra
