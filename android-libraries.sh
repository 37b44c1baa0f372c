#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the Android libraries that maven-dependency-plugin copied
# into target/libs on the class path (their classes unpacked into target/classes; Robolectric's
# own AARs from target/test-libs into target/test-classes), makes R for the app and for each
# library with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=()
packages=()
for lib in libs/* test-libs/*; do
    out=classes
    [[ $lib == test-libs/* ]] && out=test-classes
    if [[ $lib == *.jar ]]; then
        unzip -qo "$lib" -d $out
        continue
    fi
    dir=aar/$(basename "$lib" .aar)
    unzip -qo "$lib" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d $out
    done
    if [[ -n $(ls -A "$dir/res" 2>/dev/null) ]]; then
        # aapt 10 rejects a format on android: attributes inside declare-styleable.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
