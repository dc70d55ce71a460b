#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, androidx.test's
# monitor into target/test-classes), mends what Debian's aapt v1 cannot read in their resources,
# and makes R.java and target/resources.ap_ for the app and every library with resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-res" "$t/gen"
mkdir -p "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools" "$t/gen"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $d == */monitor-* ]] && out=$t/test-classes
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -d "$d/res" ] || continue
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# framework-res here is API 29: aapt gets the manifest without the API 33 attribute; Robolectric
# reads the whole one.
sed 's/android:enableOnBackInvokedCallback="true"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core still reads the lStar attribute aapt v1 could not take under its android: name.
find "$t/gen" -name R.java -exec sed -i -E \
    's/(int ColorStateListItem_lStar = ([0-9a-fx]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
