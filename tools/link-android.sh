#!/usr/bin/env bash
# Does what Android's Gradle plugin would: unpacks the AARs that Maven copied to target/aars
# (their classes into target/classes), links the app's, Capacitor's and the libraries' res/ with
# Debian's aapt into target/resources.ap_ (R classes for the libraries only: the app's R.java
# is written by hand), merges the assets and tells Robolectric where all of it is.
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # Android 10's aapt knows neither the API 31 attribute lStar nor the <id> tag.
        find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' {} +
        res+=(-S "$d/res")
    fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
    "${res[@]}" -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
rm "$t/generated-sources/r/com/weltevel/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.weltevel.app
PROPS
