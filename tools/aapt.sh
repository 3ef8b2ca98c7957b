#!/usr/bin/env bash
# Joins the Android libraries to the build: unpacks the AARs and the apklib that Maven copied to
# target/dependency, puts their classes on the class path, and makes R and the resource apk with
# Debian's aapt from src/main/res and the libraries' res. Robolectric finds the apk through
# com/android/tools/test_config.properties. $1 is Debian's framework-res.apk.
set -euo pipefail
t=target
rm -rf $t/aar $t/apklib $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
for a in $t/dependency/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    case "$a" in */androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(package "$d/AndroidManifest.xml")")
done
unzip -qo $t/dependency/*.apklib -d $t/apklib
res+=(-S $t/apklib/res)
pkgs+=("$(package $t/apklib/AndroidManifest.xml)")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivarex.smartcharger
PROPS
