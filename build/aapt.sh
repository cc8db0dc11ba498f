#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes go to the class path (target/classes), their
# res/ goes through Debian's aapt with the app's into the resource file Robolectric loads, beside
# the libraries' R classes; test_config.properties tells Robolectric where those are.
set -euo pipefail
aars=$1 out=$2 classes=$3
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
gen=$out/generated-sources/aapt
res=() pkgs=()
mkdir -p "$classes"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] || continue
  # aapt 1 knows <item type="id" name=…/>, not the newer <id name=…/>.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$gen" "$classes/META-INF" && mkdir -p "$gen" "$out/assets"
aapt package -f -m -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$out/mycarja.ap_"
# The app keeps its own R.java; aapt's copy of it is not compiled.
rm "$gen/store/esson/mycarja/R.java"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/mycarja.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=store.esson.mycarja
PROPS
