#!/usr/bin/env bash
# generate-sources step: unzip the AARs copied to TARGET/aars/{main,test} (classes to target/classes or
# target/test-classes), link app + AAR resources with aapt1, write the library R classes, check the
# hand-written R.java against aapt's ids, write Robolectric's test_config.properties.
# usage: android-prepare.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$(cd "$1" && pwd)
FW=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)
APP_PKG=dev.aldafen.whorl
AARS=$T/aars
EX=$AARS/x
GEN=$T/generated-sources/android-r
GEN_TEST=$T/generated-test-sources/android-r
OUT=$T/android

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$EX" "$GEN" "$GEN_TEST" "$OUT"
mkdir -p "$EX" "$GEN" "$GEN_TEST" "$OUT/r" "$T/classes" "$T/test-classes"

# 1. unzip AARs (test-only = in aars/test but not in aars/main)
declare -A SCOPE=()
for f in "$AARS"/main/*.aar; do SCOPE[$(basename "$f" .aar)]=main; done
for f in "$AARS"/test/*.aar; do n=$(basename "$f" .aar); [ -n "${SCOPE[$n]:-}" ] || SCOPE[$n]=test; done
for n in $(printf '%s\n' "${!SCOPE[@]}" | sort); do
  s=${SCOPE[$n]}
  d=$EX/$s/$n
  mkdir -p "$d"
  unzip -qo "$AARS/$s/$n.aar" -d "$d"
  dest=$T/classes; [ "$s" = test ] && dest=$T/test-classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest"
  done
  # aapt1 knows no <id name="x"/> shorthand
  if [ -d "$d/res" ]; then
    grep -rlZ '<id ' "$d/res" 2>/dev/null | xargs -0r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' || true
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 2. aapt1 links against Android 10 (API 29): drop AAR res dirs qualified -v30+, and android: attrs API 29 lacks
FW_API=29
find "$EX" -mindepth 4 -maxdepth 4 -path '*/res/*' -type d | grep -E -- '-v([0-9]+)(-|$)' | while read -r dir; do
  v=$(basename "$dir" | grep -oE -- '-v[0-9]+' | tail -1 | tr -d -- '-v')
  if [ "$v" -gt "$FW_API" ]; then rm -rf "$dir"; fi
done
aapt dump resources "$FW" 2>/dev/null \
  | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z-]*\/[^:]*\):.*/\1/p' | sort -u > "$OUT/fw-names.txt"
find "$EX" -path '*/res/*' -type f -name '*.xml' > "$OUT/aar-res-files.txt"
{ xargs -r grep -ohE 'name="android:[A-Za-z0-9_]+"' < "$OUT/aar-res-files.txt" | sed -E 's/name="android:(.*)"/attr\/\1/'
  xargs -r grep -ohE ' android:[A-Za-z0-9_]+=' < "$OUT/aar-res-files.txt" | sed -E 's/ android:(.*)=/attr\/\1/'
  xargs -r grep -ohE '[@?]android:[a-z]+/[A-Za-z0-9_.]+' < "$OUT/aar-res-files.txt" | sed -E 's/^[@?]android://'
} | sort -u | comm -23 - "$OUT/fw-names.txt" > "$OUT/unknown-android-refs.txt" || true
while read -r ref; do
  case $ref in
    attr/*)
      a=${ref#attr/}
      xargs -r grep -lE "android:$a\b" < "$OUT/aar-res-files.txt" | xargs -r sed -i -E \
        -e "/<attr name=\"android:$a\"[^>]*\/>/d" \
        -e "/<item name=\"android:$a\">.*<\/item>/d" \
        -e "s/ android:$a=\"[^\"]*\"//g"
      echo "aapt1-compat: dropped android:$a (not in API $FW_API)" ;;
    *) echo "aapt1-compat: WARNING @android:$ref is not in API $FW_API" >&2 ;;
  esac
done < "$OUT/unknown-android-refs.txt"

RES=(-S "$BASE/src/main/res")
PKGS_MAIN=(); PKGS_TEST=()
for s in main test; do
  for d in "$EX/$s"/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ "$s" = main ]; then PKGS_MAIN+=("$p"); else PKGS_TEST+=("$p"); fi
    fi
  done
done
EXTRA=$(printf '%s\n' "${PKGS_MAIN[@]}" "${PKGS_TEST[@]}" | sort -u | paste -sd: -)

# Robolectric's manifest: the app's + the <activity> elements of test-only AARs (ui-test-manifest)
MANIFEST=$OUT/AndroidManifest.xml
{
  sed '/<\/application>/,$d' "$BASE/src/main/AndroidManifest.xml"
  for m in "$EX"/test/*/AndroidManifest.xml; do
    awk '/<application/{app=1} /<\/application>/{app=0}
         app && /<activity([ \t>]|$)/ {act=1; open=1}
         act {print}
         act && open && />[ \t]*$/ { if ($0 ~ /\/>[ \t]*$/) act=0; open=0; next }
         act && /<\/activity>/ {act=0}' "$m"
  done
  sed -n '/<\/application>/,$p' "$BASE/src/main/AndroidManifest.xml"
} > "$MANIFEST"

aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${RES[@]}" \
  --extra-packages "$EXTRA" -J "$OUT/r" -F "$OUT/resources.ap_"

for p in "${PKGS_MAIN[@]}"; do
  rel=${p//.//}/R.java; mkdir -p "$GEN/$(dirname "$rel")"; cp "$OUT/r/$rel" "$GEN/$rel"
done
for p in "${PKGS_TEST[@]}"; do
  rel=${p//.//}/R.java; [ -f "$GEN/$rel" ] && continue
  mkdir -p "$GEN_TEST/$(dirname "$rel")"; cp "$OUT/r/$rel" "$GEN_TEST/$rel"
done

# 3. the app keeps its hand-written R.java (ids pinned in res/values/public.xml): check it against aapt's
APP_R=$OUT/r/${APP_PKG//.//}/R.java
HAND_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
bad=0
while read -r cls name val; do
  got=$(awk -v c="$cls" -v n="$name" '
    $0 ~ "public static final class "c" " {inside=1; next}
    inside && /^    }/ {inside=0}
    inside && $0 ~ " "n"=" {sub(/.*=/, ""); sub(/;.*/, ""); print; exit}' "$APP_R")
  if [ "${got,,}" != "${val,,}" ]; then echo "R mismatch: $cls.$name hand=$val aapt=${got:-missing}" >&2; bad=1; fi
done < <(awk '/static final class/ {c=$5}
  match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {split(substr($0, RSTART + 4, RLENGTH - 4), a, / *= */); print c, a[1], a[2]}' "$HAND_R")
[ $bad = 0 ] || { echo "hand-written R.java disagrees with aapt (see res/values/public.xml)" >&2; exit 1; }

# 4. Robolectric's build-system config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOC
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOC
echo "android-prepare: $(ls "$EX/main" | wc -l) main + $(ls "$EX/test" 2>/dev/null | wc -l) test AARs, R ids checked"
