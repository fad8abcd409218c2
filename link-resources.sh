#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR that copy-dependencies put in target/aars,
# puts its classes into target/classes, links src/main/res with every AAR's res through Debian's
# aapt, keeps the AARs' generated R classes (the given R.java stays) and tells Robolectric where
# the linked resources are.
set -eu
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/>; the same id written as an item is accepted.
    [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -rf "$t/generated-sources/aapt/com/beltenex"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.beltenex.nativeadmob\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" >"$t/test-classes/com/android/tools/test_config.properties"
