#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied into target/aars: its classes.jar goes into
# target/classes (on both the compile and the test class path), and its res/ is handed to aapt,
# which makes R for the app and those libraries, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
rm -rf "$target/aar"
resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$OLDPWD/$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resources[@]}" "${extra[@]}" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
