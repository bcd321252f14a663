#!/usr/bin/env bash
# Android's part of the build, run by Maven (pom.xml, generate-sources): unpacks the AAR libraries
# that target/aar-classpath.txt lists, puts their classes in target/classes, makes R with Debian's
# aapt from the app's res/ and theirs, and points Robolectric at the packed resources.
set -euo pipefail
cd "$(dirname "$0")"
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
IFS=: read -ra aars < target/aar-classpath.txt || true
for aar in "${aars[@]}"; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.cylaro.lottopro
PROPS
