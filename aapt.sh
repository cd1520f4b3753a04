#!/bin/sh
# Unpacks the AARs that Maven copied (their classes into the class folders), mends what aapt 1
# can't read, then has aapt write R and the resources .ap_ that Robolectric reads.
# Argument: Capacitor's src/main folder.
set -e
cap=$1
t=$PWD/target
mkdir -p $t/classes $t/test-classes $t/tmp $t/generated-sources/r
for set in aars:classes test-aars:test-classes; do
  for aar in $t/${set%:*}/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf $d && mkdir -p $d && (cd $d && jar xf $aar)
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f "$j" ] && (cd $t/${set#*:} && jar xf $j)
    done
  done
done
res="" packages=""
for d in $t/aars/*/; do
  [ -d $d/res ] && res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' $t/aars/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 23 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $res -A $cap/assets \
  --extra-packages com.getcapacitor.android$packages -J $t/generated-sources/r -F $t/resources.ap_
