#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#   android-build.sh <basedir> <build dir> <framework-res.apk>
# Inputs : <build>/aar/main/*.aar, <build>/aar/test/*.aar (copied there by maven-dependency-plugin)
#          <basedir>/src/main/AndroidManifest.xml, <basedir>/src/main/res, <basedir>/src/main/java/<pkg>/R.java (committed)
# Outputs: AAR classes unpacked into <build>/classes (main) and <build>/test-classes (test),
#          <build>/android/resources.ap_ (app + all AAR resources, linked by aapt v1),
#          library R classes compiled into <build>/classes,
#          <build>/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(mkdir -p "$2" && cd "$2" && pwd); FW=$3
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-build.sh: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-build.sh: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXP=$OUT/aar/exploded
GEN=$OUT/generated-sources/aapt
AND=$OUT/android
rm -rf "$EXP" "$GEN" "$AND"
mkdir -p "$EXP" "$GEN" "$AND" "$OUT/classes" "$OUT/test-classes"

RES_ARGS=(); PKGS=()
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$EXP/$(basename "$aar" .aar)
    mkdir -p "$d"; (cd "$d" && jar xf "$aar")                        # JDK's jar: no unzip needed
    [ -f "$d/classes.jar" ] && (cd "$dest" && jar xf "$d/classes.jar")
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$dest" && jar xf "$j"); done
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
      # aapt v1 predates the <id name=".."/> shorthand that aapt2-era AARs use
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
      # ... and API-29 framework-res lacks android:lStar (API 31), used by androidx.core's ColorStateListItem styleable
      find "$d/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar" *\/>/d; s# android:lStar="[^"]*"##g' {} +
      RES_ARGS+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# One aapt (v1) run: app res first (it wins), AAR res as overlays; R.java for the app and, with identical ids,
# for every library package that has resources (AAR code reads e.g. androidx.compose.ui.R$id, material3's R$string).
EXTRA=$(IFS=:; echo "${PKGS[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" --output-text-symbols "$AND" \
  -F "$AND/resources.ap_"

# The app's R.java is committed (fixed ids via res/values/public.xml): check it against what aapt assigned.
COMMITTED=$BASE/src/main/java/${APP_PKG//.//}/R.java
if [ -f "$COMMITTED" ]; then
  awk '
    FNR == NR { sym[$2 " " $3] = tolower($4); next }          # R.txt: int <type> <name> 0x7f......
    /static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i + 1); sub(/\{.*/, "", t) } }
    /static (final )?int [A-Za-z0-9_]+ *= *0x/ {
      line = $0; sub(/.*static (final )?int /, "", line); split(line, kv, /[ =;]+/)
      k = t " " kv[1]; n++
      if (!(k in sym)) { print "R.java: " k " not in resources"; bad++ }
      else if (sym[k] != tolower(kv[2])) { print "R.java: " k "=" kv[2] " but aapt assigned " sym[k]; bad++ }
    }
    END { if (bad || !n) exit 1; print "android-build.sh: committed R.java matches resources.ap_ (" n " ids)" }
  ' "$AND/R.txt" "$COMMITTED"
  rm -f "$GEN/${APP_PKG//.//}/R.java"
fi

# Library R classes -> classes dir (plain javac; nothing else needed on the class path)
find "$GEN" -name R.java > "$AND/r-sources.txt"
if [ -s "$AND/r-sources.txt" ]; then
  javac -nowarn -encoding UTF-8 --release 17 -d "$OUT/classes" @"$AND/r-sources.txt"
fi

# Robolectric: binary resources from the aapt-built apk
mkdir -p "$OUT/test-classes/com/android/tools" "$AND/assets"
ASSETS=$BASE/src/main/assets; [ -d "$ASSETS" ] || ASSETS=$AND/assets
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$AND/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-build.sh: ${#PKGS[@]} library R packages, $(( ${#RES_ARGS[@]} / 2 )) AAR res dirs -> $AND/resources.ap_"
