#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it in generate-sources; argument: the mermaid version).
# Unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes on the class paths,
# fetches mermaid.min.js into the assets, compiles every resource with Debian's aapt into target/app.ap_
# with the libraries' R classes, and tells Robolectric where these are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-x"
rm -rf "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/generated-sources/r" "$t/assets"

res=()
packages=()
for scope in main test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        x=$t/aar-x/$(basename "$aar" .aar)
        if [ ! -d "$x" ]; then
            unzip -q -o "$aar" -d "$x"
            # aapt (v1) reads neither <id name="x"/> nor android:lStar (newer than framework-res).
            if [ -d "$x/res" ]; then
                find "$x/res" -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"[^>]*/>#<item name="\1" type="id"/>#g' \
                    -e '/android:lStar/d' {} +
            fi
        fi
        [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
        if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
            res+=(-S "$x/res")
        fi
        if [ -s "$x/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# Mermaid's single-file browser build, from the npm registry; not committed.
mermaid=$t/mermaid-$1.min.js
if [ ! -s "$mermaid" ]; then
    rm -rf "$t/npm" && mkdir -p "$t/npm"
    (cd "$t/npm" && npm pack "mermaid@$1" --silent >/dev/null && tar xzf mermaid-*.tgz package/dist/mermaid.min.js)
    mv "$t/npm/package/dist/mermaid.min.js" "$mermaid"
fi
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
cp "$mermaid" "$t/assets/mermaid.min.js"

extra=$(IFS=:; echo "${packages[*]}")
# framework-res is API 29: aapt gets the manifest less the newer attributes; Robolectric reads the whole one.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/app.ap_"
# The committed R classes keep their ids (res/values/public.xml pins them in the table).
rm -f "$t/generated-sources/r/com/elvivia/android/R.java" "$t/generated-sources/r/androidx/loader/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.elvivia.android
EOF
