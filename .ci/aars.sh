#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unzips each AAR's classes into
# target/classes (test AARs into target/test-classes), makes the R classes and resources.ap_ with Debian's
# aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=$PWD/target
x=$t/aars/x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
i=0
for aar in $(tr ':' '\n' < "$t/aars/all.txt"); do
  i=$((i + 1))
  d=$x/$i
  unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  # no pipe into grep -q here: with pipefail, tr's SIGPIPE once grep has matched would fail the test
  grep -qxF "$aar" <(tr ':' '\n' < "$t/aars/main.txt") && out=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's shorthand <id name="x"/>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$t/aars/android-all-14.jar" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.appdeiptv
PROPS
