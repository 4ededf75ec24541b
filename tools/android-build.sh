#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path, so this unpacks each
# AAR that target/aars.txt lists: its classes go to target/classes (test-scope ones to
# target/test-classes) and its res/ to aapt, which builds the resource APK that Robolectric loads,
# with the ids that src/main/java/com/zalbevel/companion/R.java holds (res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "android-build: needs Debian's aapt and android-framework-res (see README)" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/aapt" && mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

resdirs=() packages=()
while read -r line; do
  path=$(grep -o '/[^ :]*\.aar' <<<"$line") || continue
  scope=$(awk -F: '{print $5}' <<<"$line")
  dir="$T/aar/$(basename "$path" .aar)"
  unzip -qo "$path" -d "$dir"
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
  done
  [ "$scope" = test ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> and format= on android: attributes inside declare-styleable.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    resdirs+=(-S "$dir/res")
  fi
done < "$T/aars.txt"

# android:lStar (API 31) is the one framework attribute these libraries use that Debian's API 29
# framework-res lacks: a tiny "android" package supplies it.
shim="$T/aar/lstar-shim"
mkdir -p "$shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$shim/AndroidManifest.xml"
cat > "$shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/shim.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$shim/shim.apk" \
  -S src/main/res "${resdirs[@]}" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  --output-text-symbols "$T/aar" -F "$T/resources.ap_"
# The app's own R is the tracked R.java: aapt's copy is dropped.
rm -f "$T/generated-sources/aapt/com/zalbevel/companion/R.java"

# Every id that R.java holds and aapt built must be the same number.
drift=$(awk 'FNR==NR { if ($1=="int") built[$2"/"$3]=tolower($4); next }
  /static final class/ { type=$4 }
  /public static int/ { name=$4; val=tolower($6); sub(/;/,"",val)
    if ((type"/"name) in built && built[type"/"name]!=val) print type"/"name": R.java "val", aapt "built[type"/"name] }' \
  "$T/aar/R.txt" src/main/java/com/zalbevel/companion/R.java)
[ -z "$drift" ] || { echo "android-build: resource ids drifted from R.java:" >&2; echo "$drift" >&2; exit 1; }

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalbevel.companion
PROPS
