#!/bin/bash
# Build step of pom.xml: unpacks the AARs that Maven copied to target/aars (classes into
# target/classes, resources for aapt), makes R and the resource apk with Debian's aapt v1,
# and writes the config Robolectric reads.
set -eu
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    unzip -q -o "$aar" -d "$d"
    case "$name" in
        monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -n "$jar" -d "$out"; fi
    done
    [ -d "$d/res" ] || continue
    # aapt v1 rejects some values of newer AARs: rewrite them in the unzipped copies.
    grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$d/res" | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
    case "$name" in
        material-*)
            { echo '<resources>'
              awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/R.txt"
              echo '</resources>'; } > "$d/res/values/aapt-ids.xml" ;;
    esac
    res+=(-S "$d/res")
done
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF
packages=com.mopub.mobileads
for p in androidx.appcompat androidx.appcompat.resources androidx.cardview androidx.constraintlayout.widget \
         androidx.coordinatorlayout androidx.core androidx.fragment androidx.lifecycle.runtime \
         androidx.lifecycle.viewmodel androidx.media androidx.recyclerview androidx.savedstate \
         androidx.transition androidx.viewpager2 com.bumptech.glide com.google.android.exoplayer2.ui \
         com.google.android.gms.base com.google.android.gms.common com.google.android.material; do
    packages=$packages:$p
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $packages
cat > $T/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=silver.luxury.watch.wallpaper.live.keyboard
CONFIG
