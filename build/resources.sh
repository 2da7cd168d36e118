#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource apk with Debian's aapt.
set -e
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
t=target
rm -rf $t/aar-res && mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res $t/generated-sources/r $t/assets
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/classes
    case "$name" in androidx.test.*) dest=$t/test-classes ;; esac
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d $t/aar-res/$name 2>/dev/null || true
    for jar in $t/aar-res/$name/classes.jar $t/aar-res/$name/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d $dest
    done
done
# Only these libraries' resources are merged; the app's res comes first and wins.
res=(-S src/main/res)
packages=
for name in appcompat-v7 recyclerview-v7 support-compat coordinatorlayout; do
    aar=$(ls $t/aars/com.android.support.$name-*.aar)
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $t/aar-res/$name
    res+=(-S $t/aar-res/$name/res)
    packages+=${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$name/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$packages" -A $t/assets -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.z9.jur.armenianradiostations
PROPS
