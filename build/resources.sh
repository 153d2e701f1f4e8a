#!/bin/bash
# Unpacks each AAR's classes onto the class path, and makes R and the resource package that
# Robolectric loads from src/main/res and every AAR's res/ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
res=()
pkgs=()
unpack() {
    tr ':' '\n' < $T/$1.txt | while read -r aar || [ -n "$aar" ]; do
        d=$T/$1/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d"
            unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" > /dev/null || [ $? = 11 ]
        fi
        unzip -qo "$d/classes.jar" -d $2 -x 'META-INF/*' > /dev/null 2>&1
    done
}
unpack aars $T/classes
unpack test-aars $T/test-classes
for d in $T/aars/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rc=0
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_ > $T/aapt.log 2>&1 || rc=$?
grep -v 'nothing matches overlay' $T/aapt.log || true
[ $rc = 0 ]
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=se.prirevo.app
PROPS
