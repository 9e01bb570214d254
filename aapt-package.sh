#!/usr/bin/env bash
# Packages the app's resources with those of its aars into target/resources.ap_ (read by
# Robolectric), and makes the aars' R classes. Run by the build: aapt-package.sh <target dir>.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
out=$target/aar-res
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen"
dirs=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  [ -e "$aar" ] || continue
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt1 reads neither <id name="..."/> nor android:lStar (API 31); the renamed attribute keeps
  # its R field's name.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
    -e 's#android:lStar#android_lStar#g' {} +
  dirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${dirs[@]}" "${extra[@]}" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R class is kept in src/main/java with its given ids.
rm -f "$gen/com/DalviLio/R.java"
