#!/usr/bin/env bash
# Build step (Maven's generate-sources): copies the sources that the pom keeps in the build, unpacks each AAR
# (classes.jar into target/classes, test-only ones into target/test-classes), runs Debian's aapt over the app's and
# the AARs' resources to make R and the resource APK, and writes Robolectric's test_config.properties.
# Usage: resources.sh BASEDIR "EXCLUDES" (excludes: paths under src/main/java, globs allowed, separated by white space)
set -euo pipefail
base=$1; excludes=$2
t=$base/target
rm -rf "$t/src-main" "$t/aar-unpacked"
mkdir -p "$t/src-main" "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# 1. sources kept in the build
cp -r "$base/src/main/java/." "$t/src-main/"
( cd "$t/src-main" && for e in $excludes; do rm -rf $e; done )

# 2. AARs
res_args=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar-unpacked/$name
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  case $name in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ "$out" = "$t/classes" ]; then
    # aapt v1 does not take <id name="..."/> in values; the same entry as an item passes
    { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. R and the resource APK. Debian's framework-res is API 29, which has no "microphone" service type: aapt gets the
# manifest without it, Robolectric (step 4) the manifest as written.
mkdir -p "$t/aapt"; sed 's/ android:foregroundServiceType="microphone"//' "$base/src/main/AndroidManifest.xml" > "$t/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$t/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# 4. Robolectric's view of the app
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOT
