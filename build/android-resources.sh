#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it at generate-sources), with Debian's aapt2:
# unpacks the AARs that maven-dependency-plugin copied (their classes onto the class path), links
# their resources and src/main/res into target/app.ap_, writes R for the app and each AAR package,
# and tells Robolectric where the resources are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.torravex.messenger

rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Test-scoped AARs (androidx.test:monitor, which Robolectric brings) only need their classes.
for aar in "$T"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -qo "$aar" classes.jar -d "$T/aar/test"
    unzip -qo "$T/aar/test/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done

packages=()
overlays=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is src/main/java/androidx/cardview/R.java, kept as it is.
    [ "$package" != androidx.cardview ] && packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        overlays+=(-R "$T/flat/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# The ids that androidx/cardview/R.java holds, so that CardView finds its attributes.
awk '
    /static final class (attr|color|dimen|style) / { type = $5 }
    /static final class styleable / { type = "" }
    type != "" && /public static final int / {
        name = $5; value = $7; sub(/;/, "", value)
        if (type == "style") gsub(/_/, ".", name)
        printf "%s:%s/%s = 0x%08x\n", "'$APP_PACKAGE'", type, name, value
    }
' src/main/java/androidx/cardview/R.java > "$T/stable-ids.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --java "$T/generated-sources/r" --non-final-ids --auto-add-overlay \
    --extra-packages "$extra" --stable-ids "$T/stable-ids.txt" \
    -o "$T/app.ap_" "${overlays[@]}" -R "$T/flat/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
EOF
