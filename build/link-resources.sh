#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths and links all
# resources with Debian's aapt into target/resources.apk, the binary resources Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/assets $T/classes $T/test-classes $T/generated-sources/r

res_args=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs belong on the test class path only.
  case "$name" in monitor-*|espresso-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor android:lStar, nor folders past API 29.
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

cp -r $CAP/assets/. $T/assets/
cp -r src/main/assets/. $T/assets/

# Attributes newer than API 29 are unknown to aapt v1: stripped from its copy of the manifest only.
sed -E -e 's#[[:space:]]*android:dataExtractionRules="[^"]*"##' \
  -e 's#[[:space:]]*android:foregroundServiceType="[^"]*"##' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml

aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -I $FW \
  "${res_args[@]}" -A $T/assets -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.apk

# The app keeps its own R.java (its ids are pinned by res/values/public.xml).
rm -f $T/generated-sources/r/ir/zallemex/app/R.java
core_r=$T/generated-sources/r/androidx/core/R.java
if [ -f $core_r ] && ! grep -q ColorStateListItem_android_lStar $core_r; then
  sed -i -E 's#^(.*)public static int ColorStateListItem_lStar=([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar=\2;#' $core_r
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=ir.zallemex.app
PROPS
