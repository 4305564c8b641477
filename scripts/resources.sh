#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (and target/aar-test), puts their classes on the
# class path (target/classes, target/test-classes), and makes R and the resource package for Robolectric
# with Debian's aapt. Called by the pom in generate-sources with the build directory.
set -euo pipefail
T=$(realpath "${1:-target}")
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-unpacked $T/generated-sources/r $T/res-shim/res/values
res_dirs=(); packages=()
for kind in aar aar-test; do
    [ -d $T/$kind ] || continue
    out=$T/classes; [ $kind = aar-test ] && out=$T/test-classes
    for aar in $T/$kind/*.aar; do
        name=$(basename "$aar" .aar); dir=$T/aar-unpacked/$name
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
            # aapt v1 reads no aapt2-only forms
            if [ -d "$dir/res" ]; then find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e \
                's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/<attr name="$1"\/>/g; s/<attr name="(android:[^"]+)" format="[^"]*"\s*\/>/<attr name="$1"\/>/g'; fi
        fi
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null
        for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out -x 'META-INF/*' 2>/dev/null; done
        if [ $kind = aar ] && [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
        if [ $kind = aar ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
# attributes newer than the framework-res that aapt links against
cat > $T/res-shim/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/res-shim/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/res-shim/AndroidManifest.xml -S $T/res-shim/res -I $FW -F $T/res-shim/shim.apk
extra=$(IFS=:; echo "${packages[*]}:cn.fentelin.unetworking")
rm -f $T/app.ap_
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I $FW -I $T/res-shim/shim.apk --extra-packages "$extra" \
    -J $T/generated-sources/r --output-text-symbols $T -F $T/app.ap_ 2>&1 | grep -v -e 'entry count inconsistent' -e 'Package not found for resource' -e 'is beyond type entryCount' -e AAPT_IGNORE || true
[ -f $T/app.ap_ ] || { echo "aapt failed" >&2; exit 1; }
rm -f $T/generated-sources/r/cn/fentelin/ufile/Manifest.java  # the project has its own
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.fentelin.ufile
PROPS
