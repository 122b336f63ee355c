#!/usr/bin/env bash
# Build step (generate-sources): puts the support AARs' classes into target/classes, generates R with
# Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
AARS=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-config/com/android/tools $T/no-sourcepath

RES_ARGS=()
PACKAGES="com.sonyericsson.album.video:com.sonyericsson.album.amazon:com.sonyericsson.album.common"
PACKAGES="$PACKAGES:com.sonyericsson.album.albumcommon:com.sonyericsson.album.playon:com.velnenor.album.cinema:com.velnenor.somcmediarouter"
for aar in $AARS/*.aar; do
    dir=${aar%.aar}/
    [ "$aar" -nt "$dir" ] && rm -rf "$dir" && unzip -qo "$aar" -d "$dir"

    name=$(basename "$dir")
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    case "$name" in androidx.test*) continue ;; esac
    [ -d "$dir"res ] && RES_ARGS+=(-S "$dir"res)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)
    [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$PACKAGES"
# the first commit holds its own com.sonyericsson.album.Manifest (permission names)
rm -f $T/generated-sources/r/com/sonyericsson/album/Manifest.java

# the resources of the separate photo-service plugin app whose stand-in the driver and tests install
aapt package -f -M stubs/plugin-playmemories/AndroidManifest.xml -S stubs/plugin-playmemories/res \
    -I $FRAMEWORK -F $T/test-config/plugin-playmemories.ap_

ABS=$(pwd)
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_merged_resources=$ABS/src/main/res
android_merged_assets=$ABS/src/main/assets
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.sonyericsson.album
PROPS
