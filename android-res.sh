#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs that Maven copied to target/aar: the classes of
# the main ones go to target/classes, those of the test ones to target/test-classes. Packages
# their resources with the app's by Debian's aapt, compiles the libraries' R classes, and tells
# Robolectric where the result is.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aarx $T/r
mkdir -p $T/aarx $T/r $T/assets $T/classes $T/test-classes/com/android/tools
# The android: attributes that the API 29 framework defines; aapt rejects the others.
aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' \
    | sort -u > $T/framework-attrs
res=() pkgs=()
for aar in $T/aar/*/*.aar; do
    d=$T/aarx/$(basename "$aar" .aar)
    out=$T/classes
    [[ $aar == $T/aar/test/* ]] && out=$T/test-classes
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ -d "$d/res" ] || continue
    # Folders for API 30 and above name what API 29 lacks.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    for xml in $(grep -rl --include='*.xml' . "$d/res" || true); do
        sed -i -e 's/<id name=/<item type="id" name=/' "$xml"
        for attr in $(grep -o 'name="android:[A-Za-z_]*"' "$xml" | sed 's/.*android:\(.*\)"/\1/' | sort -u \
                | comm -23 - $T/framework-attrs); do
            # A style item drops out; a styleable (lStar's, a float) keeps its field under an attribute
            # of the app's.
            sed -i -e "/<item name=\"android:$attr\"/d" \
                -e "s/<attr name=\"android:$attr\"\/>/<attr name=\"android_$attr\" format=\"float\"\/>/" "$xml"
        done
    done
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I $FW -J $T/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is src/main/java/com/pelberix/app/R.java, whose ids public.xml pins.
rm $T/r/com/pelberix/app/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.pelberix.app
EOF
