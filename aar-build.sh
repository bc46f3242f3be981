#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin has copied each AAR to
# target/aar-files/{main,test}/<groupId>.<artifactId>.aar:
#  - unzips each AAR to target/aar/<name>/ (main) or target/aar-test/<name>/ (test)
#  - links the app's res and every AAR's res with Debian's aapt (v1) into target/resources.ap_,
#    writing R.java for every library package; the app keeps its own src/main/java/.../R.java
#    (res/values/public.xml pins its ids), so aapt's R for the app package is dropped
#  - unpacks each AAR's classes.jar into target/classes (test AARs into target/test-classes)
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); T=${2:-$BASE/target}
AAPT=${AAPT:-/usr/bin/aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
APK=$T/resources.ap_
STAMP=$T/aar-build.stamp

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

if [[ -f $STAMP && -f $APK ]] && [[ -z $(find "$MANIFEST" "$BASE/src/main/res" "$T/aar-files" "$0" -newer "$STAMP" -print -quit 2>/dev/null) ]]; then
  echo "aar-build: up to date"; exit 0
fi

for scope in main test; do
  dest=$T/aar; [[ $scope == test ]] && dest=$T/aar-test
  rm -rf "$dest"; mkdir -p "$dest"
  for a in "$T/aar-files/$scope"/*.aar; do
    [[ -f $a ]] || continue
    n=$(basename "$a" .aar); mkdir -p "$dest/$n"; unzip -qo "$a" -d "$dest/$n"
  done
done

# aapt2-era AARs write <id name="x"/>; aapt v1 only knows <item type="id" name="x"/>
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

APP_PKG=$(pkg_of "$MANIFEST")
res=(-S "$BASE/src/main/res")
pkgs=()
for d in "$T"/aar/*/; do
  d=${d%/}
  p=$(pkg_of "$d/AndroidManifest.xml")
  [[ -n $p && $p != "$APP_PKG" ]] && pkgs+=("$p")
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then res+=(-S "$d/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res[@]}" -I "$FW" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" -F "$APK"
rm -f "$GEN/${APP_PKG//.//}/R.java"

mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  if [[ -f $j ]]; then unzip -qo "$j" -d "$T/classes"; fi
done
# androidx.test:monitor and the like, Robolectric's own AAR dependencies
for j in "$T"/aar-test/*/classes.jar "$T"/aar-test/*/libs/*.jar; do
  if [[ -f $j ]]; then unzip -qo "$j" -d "$T/test-classes"; fi
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOT
touch "$STAMP"
echo "aar-build: aapt linked ${#pkgs[@]} library packages"
