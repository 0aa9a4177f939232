#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has unpacked every AAR into $TARGET/aar/main/<dir> (and test AARs into $TARGET/aar/test/<dir>).
#  1. puts each AAR's classes.jar and libs/*.jar on the class path by unzipping them into
#     target/classes (main) or target/test-classes (test-only AARs)
#  2. runs aapt (v1) over src/main/res + every AAR's res/ (--auto-add-overlay) and writes
#     R.java for the app package, the extra app packages and every library package whose
#     classes refer to their own R (--extra-packages), plus the binary resources apk
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_APK=${FRAMEWORK_APK:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-}     # colon separated, app's own extra R packages
SKIP_R_PACKAGES=${SKIP_R_PACKAGES:-}       # colon separated, packages that have a hand-written R
MANIFEST=${MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-$BASEDIR/src/main/res}
APP_ASSETS=${APP_ASSETS:-$BASEDIR/src/main/assets}

AAR_MAIN=$TARGET/aar/main
AAR_TEST=$TARGET/aar/test
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_APK" ] || { echo "missing $FRAMEWORK_APK: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT/assets" "$CLASSES" "$TEST_CLASSES/com/android/tools"

# maven-dependency-plugin:copy-dependencies put the .aar files in $AAR_MAIN and $AAR_TEST;
# unzip each into a folder of the same name (without .aar).
shopt -s nullglob
for a in "$AAR_MAIN"/*.aar "$AAR_TEST"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # aapt v1 does not know what aapt2-era AARs write in res/values*/:
    #  - <id name="x"/>                       -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:x"/>  -> format dropped (v1: "has already been defined")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
        s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
      #  - "@id/x" before any "@+id/x" (aapt2 allows forward refs) -> "@+id/x"
      find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
    fi
  fi
done
# alphabetical order; aapt v1 keeps the FIRST definition it sees for a resource (so the app's
# res/ goes first), libraries rarely define the same resource
main_aars=("$AAR_MAIN"/*/)
test_aars=("$AAR_TEST"/*/)

# 1. class path
for d in "${main_aars[@]}"; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$CLASSES"
  done
done
for d in "${test_aars[@]}"; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$TEST_CLASSES"
  done
done

# 2. resources
res_args=(-S "$APP_RES")
extra=()
IFS=: read -r -a skip <<< "$SKIP_R_PACKAGES"
[ -n "$EXTRA_R_PACKAGES" ] && IFS=: read -r -a extra <<< "$EXTRA_R_PACKAGES"
for d in "${main_aars[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -z "$pkg" ] && continue
  # does this library's code refer to its own R? (R classes are stripped from classes.jar)
  pkgpath=${pkg//./\/}
  if [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" '*.class' 2>/dev/null | grep -ac "$pkgpath/R\\\$")" != 0 ]; then
    s=0; for p in "${skip[@]}"; do [ "$p" = "$pkg" ] && s=1; done
    [ $s = 0 ] && extra+=("$pkg")
  fi
done
[ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS/." "$OUT/assets/"
# de-duplicate, drop the app package itself
extra_csv=$(printf '%s\n' "${extra[@]}" | grep -v "^$APP_PACKAGE\$" | sort -u | paste -sd: -)

# Hand-written R classes (SKIP_R_PACKAGES) hold fixed ids: pin those ids in the resource table
# with a generated res/values/public.xml (aapt v1 honours <public type= name= id=/>), so the
# numbers in the hand-written R are the ones the resources apk really has.
# Not attrs: aapt v1 insists that attr is type 0x01 ("First type is not attr!" and abort),
# while the hand-written ids are aapt2's 0x7f03xxxx.
PINNED=$OUT/pinned-res
mkdir -p "$PINNED/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for p in "${skip[@]}"; do
    [ -z "$p" ] && continue
    rjava=$(find "$BASEDIR/src/main/java" -path "*/${p//./\/}/R.java" | head -1)
    [ -f "$rjava" ] || continue
    # state machine over "class <type>" blocks and "int <name> = <decimal>;"
    awk '
      /static final class [a-z]+/ { for (i=1;i<=NF;i++) if ($i=="class") { t=$(i+1); sub(/\{/,"",t) } }
      t != "styleable" && t != "attr" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
        n=$5; v=$7; sub(/;/,"",v); if (t=="style") gsub(/_/,".",n); printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v
      }' "$rjava"
  done
  echo '</resources>'
} > "$PINNED/values/public.xml"
res_args=(-S "$PINNED" "${res_args[@]}")

cp "$MANIFEST" "$OUT/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK_APK" \
  "${res_args[@]}" \
  -A "$OUT/assets" \
  -J "$GEN" \
  --extra-packages "$extra_csv" \
  -F "$OUT/resources.ap_"

for p in "${skip[@]}"; do [ -n "$p" ] && rm -rf "$GEN/${p//./\/}/R.java"; done

# 3. Robolectric build-system integration
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res: $(( ${#res_args[@]} / 2 )) res dirs, R packages: $APP_PACKAGE:$extra_csv"
