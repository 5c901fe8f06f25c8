#!/usr/bin/env bash
# Android resource + AAR step for the plain-Maven build (run by exec-maven-plugin
# in generate-sources, after maven-dependency-plugin copied the AARs to target/aar-files).
#   $1 project dir  $2 target dir  $3 app package  $4 framework-res.apk (aapt -I)
# Needs Debian's aapt:  apt-get install -y aapt android-framework-res
set -euo pipefail
base=$1; target=$2; pkg=$3; framework=$4
aars=$target/aars          # compile-scope AARs, one dir per artifact
testaars=$target/test-aars # test-scope AARs
gen=$target/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unpack the AARs copied by maven-dependency-plugin (target/aar-files/<scope>/*.aar)
#    and put their classes on the class paths: compile-scope AARs -> target/classes,
#    test-scope AARs (androidx.test:monitor from Robolectric) -> target/test-classes
unpack() { # $1 dir of .aar files, $2 unpack root, $3 class destination
  rm -rf "$2"; mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$3" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
    done
  done
}
unpack "$target/aar-files/compile" "$aars" "$target/classes"
unpack "$target/aar-files/test" "$testaars" "$target/test-classes"

# 1b. AAR res/ is written by aapt2; rewrite the two forms aapt (v1) rejects, in the unpacked copies only:
#     <id name="x"/>                                -> <item type="id" name="x"/>
#     <attr format=".." name="android:x"/> in a styleable -> <attr name="android:x"/> (no redefinition)
find "$aars" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
  s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<id\s+name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
  s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;
  s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;'
#     layouts that refer to an id defined further down ("@id/x") -> "@+id/x" (aapt2 allows forward refs)
find "$aars" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's#="\@id/#="\@+id/#g'

# 2. aapt: app res first (wins), then each AAR's res as overlay; R for every AAR package
args=(-S "$base/src/main/res")
extra=()
for d in "$aars"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
done
rm -rf "$gen"; mkdir -p "$gen" "$target/android"
extra_list=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" --custom-package "$pkg" \
  ${extra_list:+--extra-packages "$extra_list"} \
  -F "$target/android/resources.ap_"
cp "$base/src/main/AndroidManifest.xml" "$target/android/AndroidManifest.xml"

# 3. tell Robolectric (binary resources) where the compiled resources are
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$target/android/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=$pkg
PROPS
