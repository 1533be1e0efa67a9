#!/usr/bin/env bash
# Prepares AAR dependencies and Android resources for a plain-JVM (Robolectric) Maven build.
#   $1 = project basedir, $2 = project build directory (target), $3 = java.home
# Inputs : target/aar/main/*.aar, target/aar/test/*.aar (copied there by maven-dependency-plugin)
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Outputs: AAR classes exploded into target/classes (main) and target/test-classes (test)
#          target/generated-sources/r/**/R.java (app package + every AAR package that has resources)
#          target/android/resources.ap_  (aapt-compiled resources of app + AARs)
#          target/test-classes/com/android/tools/test_config.properties (read by Robolectric)
set -euo pipefail
BASE=$1; TARGET=$2; JAVA_HOME_DIR=$3
JAR="$JAVA_HOME_DIR/bin/jar"
AAR=$TARGET/aar
OUT=$TARGET/android
RDIR=$TARGET/generated-sources/r
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$OUT" "$RDIR"

# ---- 1. explode AARs -------------------------------------------------------
explode() {   # $1 = dir holding *.aar, $2 = classes destination
  local src=$1 dest=$2 a d j
  [ -d "$src" ] || return 0
  for a in "$src"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && "$JAR" xf "$a")
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        (cd "$dest" && "$JAR" xf "$j")
      done
      rm -f "$dest/META-INF/MANIFEST.MF"
      touch "$d/.done"
    fi
  done
}
explode "$AAR/main" "$TARGET/classes"
explode "$AAR/test" "$TARGET/test-classes"

# ---- 2. resources: aapt (v1, Debian) over app res + every AAR's res ----------
# aapt v1 quirks with AAR res written for aapt2, fixed on a copy under target/android/res:
#   <id name="x"/>            -> <item type="id" name="x"/>
#   android:NAME attributes the API-29 framework-res.apk lacks (e.g. android:lStar, API 31) -> line dropped
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
if [ ! -f "$OUT/framework-attrs.txt" ]; then
  aapt dump resources "$FRAMEWORK_RES" | sed -nE 's#.*android:attr/([A-Za-z0-9_]+): <bag> \(PUBLIC\).*#\1#p' | sort -u > "$OUT/framework-attrs.txt"
fi
rm -rf "$OUT/res" "$RDIR"; mkdir -p "$OUT/res" "$RDIR"
# the billing library's screen (IapLoadingDialog) reads its resources from its own R, built from the app's res
RES_ARGS=(); PKGS=(com.android.library.common.billinglib)
for d in "$AAR"/main/*/; do
  d=${d%/}; n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$OUT/res/$n"
  find "$OUT/res/$n" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  RES_ARGS+=(-S "$OUT/res/$n")
  PKGS+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# drop references to framework attrs unknown to this framework-res.apk
grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$OUT/res" 2>/dev/null | sed -E 's/name="android:(.*)"/\1/' | sort -u > "$OUT/used-attrs.txt" || true
for a in $(comm -23 "$OUT/used-attrs.txt" "$OUT/framework-attrs.txt"); do
  grep -rl "name=\"android:$a\"" "$OUT/res" | xargs -r sed -i -E "/<(attr|item) name=\"android:$a\"/d"
done
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
# app res first = highest priority; --auto-add-overlay lets libraries add new names
aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" "${EXTRA[@]}" \
  -J "$RDIR" -F "$OUT/resources.ap_"

# ---- 3. tell Robolectric where the compiled resources are ------------------
APP_PKG=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$TARGET/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$OUT/resources.ap_"
  if [ -d "$BASE/src/main/assets" ]; then echo "android_merged_assets=$BASE/src/main/assets"; fi
  echo "android_custom_package=$APP_PKG"
} > "$TARGET/test-classes/com/android/tools/test_config.properties"
