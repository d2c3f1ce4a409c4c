#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR's classes (the ones only tests use into
# target/test-classes), runs aapt over the app's and the AARs' resources to write R and
# target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
runtime=$(tr ':' '\n' < "$t/aars-runtime.txt")
res=() packages=com.tortavio.gdpr_lib
for aar in $(tr ':' '\n' < "$t/aars-test.txt"); do
  dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  if grep -qxF "$aar" <<< "$runtime"; then
    out=$t/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  else
    out=$t/test-classes
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.tortavio.catbomb
PROPS
