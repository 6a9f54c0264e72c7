#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class paths, makes R and the resource
# apk with Debian's aapt, builds the camera library stand-in (stubs/native) and writes the
# configuration that Robolectric reads when there is no Gradle.
# Arguments: the project's folder, the JDK's home (for the JNI headers).
set -euo pipefail
base=$1
jhome=$2
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res=()
pkgs=(com.melmelor.toupview)
for a in "$t"/aar/all/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar-x/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    # aapt v1 rejects <id name="x"/> in values.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fi
  fi
  if [ -f "$t/aar/main/$n.aar" ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  else
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

gcc -shared -fPIC -O2 -pthread -Wall -I"$jhome/include" -I"$jhome/include/linux" \
  "$base/stubs/native/jnilib.c" -o "$t/native/libjnilib.so"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.iv.imageview
CFG
