#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs' classes, makes their res/ readable by aapt1,
# pins the ids of src/main/java/com/fenrorex/R.java with a generated public.xml, links everything
# with aapt and writes Robolectric's test_config.properties.
# Usage: android-res.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar-res" "$target/gen-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/gen-res/values" "$target/generated-sources/r" "$target/classes" "$target/test-aar-classes" "$target/test-classes"

for kind in aar test-aar; do
  rm -rf "$target/${kind}s"; mkdir -p "$target/${kind}s"
  for f in "$target/$kind-files"/*.aar; do unzip -qo "$f" -d "$target/${kind}s/$(basename "$f" .aar)"; done
done

res_args=(); packages=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*/values*' -name '*.xml' -exec perl -pi \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;' \
      -e 's#<attr ([^>]*?)\s*format="[^"]*"([^>]*name="android:)#<attr $1$2#g;' \
      -e 's#<attr (name="android:[^"]*")\s*format="[^"]*"#<attr $1#g' {} +
    find "$target/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$target/aar-res/$name")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
  fi
done
for aar in "$target"/test-aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-aar-classes"
done

python3 "$base/build/public_xml.py" "$base/src/main/java/com/fenrorex/R.java" "$base/src/main/res" \
  > "$target/gen-res/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$target/gen-res" "${res_args[@]}" \
  -I "$fw" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app compiles against its own first-commit R.java.
rm -f "$target/generated-sources/r/com/fenrorex/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.fenrorex
PROPS
