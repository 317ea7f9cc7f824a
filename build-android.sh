#!/bin/bash
# Takes classes.jar and res/ out of each androidx AAR, makes R with Debian's aapt and writes the
# resource settings that Robolectric reads from the test classpath.
set -e
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
for aar in "$target"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    unzip -q -o "$aar" classes.jar -d "$target/aar-res/$name" 2>/dev/null || true
    if [ -f "$target/aar-res/$name/classes.jar" ]; then
        (cd "$target/aar-classes" && unzip -q -o "$target/aar-res/$name/classes.jar" -x 'META-INF/*')
    fi
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        unzip -q -o "$aar" 'res/*' -d "$target/aar-res/$name"
        find "$target/aar-res/$name/res" -name 'values*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$target/aar-res/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages androidx.fragment:androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ai.meldarix.activate
PROPS
