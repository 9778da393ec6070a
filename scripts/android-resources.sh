#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their resources are linked with the app's by Debian's aapt (v1) into R classes
# (target/generated-sources/r) and the resource apk Robolectric reads (target/resources.ap_).
set -euo pipefail
target="$1"; pkg="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-unpacked"; rdir="$target/generated-sources/r"
rm -rf "$unpacked" "$rdir"; mkdir -p "$unpacked" "$rdir" "$target/classes"
res_args=(); extra=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"; dir="$unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip exits 11 when a jar has no manifest to leave out.
        [ ! -f "$jar" ] || unzip -q -o "$jar" -x META-INF/MANIFEST.MF -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]
    done
    [ -d "$dir/res" ] || continue
    # aapt 1 rewrites: <id name=x/> items, format on android: attrs of a styleable, forward @id refs.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    lib="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    if [ -s "$dir/R.txt" ] && [ "$lib" != "androidx.cardview" ]; then extra+=("$lib"); fi
done
extra_joined="$(IFS=:; echo "${extra[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" --extra-packages "$extra_joined" --custom-package "$pkg" -F "$target/resources.ap_"
