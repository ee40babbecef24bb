#!/usr/bin/env bash
# Makes R.java and the resource apk with aapt, and the file by which Robolectric finds them.
set -e
base="$1"; target="$2"; apk="$3"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivavan.app478937
PROPS
