#!/usr/bin/env bash
# Compile app + library resources with Debian's aapt2:
#   target/resources.ap_            binary resource apk for Robolectric (android_resource_apk), assets included
#   target/generated-sources/aapt   R.java for every library package (build/RGen.java, from each AAR's R.txt)
# Fixed ids: src/main/res-ids.txt ("pkg:type/name = 0x7f......", aapt2 --stable-ids) keeps the numbers of the
# hand-written R.java and pins attr 0x7f0302b1 as materialButtonOutlinedStyle.
set -euo pipefail
B=$(realpath "${1:-.}"); T="$B/target"; ANDROID_ALL=$2
AAPT=aapt2
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
GEN="$T/generated-sources/aapt"; APK="$T/resources.ap_"; IDS="$B/src/main/res-ids.txt"
if [ -f "$APK" ] && [ "$(cat "$T/aapt/tool" 2>/dev/null)" = "$AAPT" ] && \
   [ -z "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" "$IDS" "$T/aar" -newer "$APK" -print -quit 2>/dev/null)" ]; then
  echo "aapt: up to date"; exit 0
fi
mkdir -p "$T/aapt"
# 1. make the AARs' res (written for a newer aapt2 and API 34/35) digestible (once per extraction)
if [ ! -f "$T/aar/.resfixed" ] || [ -n "$(find "$T/aar" -maxdepth 2 -name .done -newer "$T/aar/.resfixed" -print -quit)" ]; then
  aapt dump resources "$FW" 2>/dev/null \
    | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' > "$T/android-attrs.txt"
  java "$B/build/ResFix.java" "$T/aar" "$T/android-attrs.txt"
  touch "$T/aar/.resfixed"
fi
# 2. the manifest without android: attributes the API-29 framework does not know (Robolectric reads the original)
cp "$B/src/main/AndroidManifest.xml" "$T/aapt/AndroidManifest.xml"
for a in $(grep -o 'android:[A-Za-z]*=' "$B/src/main/AndroidManifest.xml" | sort -u | sed 's/android:\(.*\)=/\1/'); do
  grep -qx "$a" "$T/android-attrs.txt" || sed -i "s/[[:space:]]*android:$a=\"[^\"]*\"//g" "$T/aapt/AndroidManifest.xml"
done
rm -rf "$GEN"; mkdir -p "$GEN"
LIBRES=(); for d in "$T"/aar/*/; do [ -d "$d/res" ] && LIBRES+=("${d%/}/res"); done
# 3. aapt2: compile each res dir to a .zip of .flat files, link them as overlays (app last = wins).
#    No --java: the app's own R.java is hand-written; library R classes come from RGen below.
mkdir -p "$T/aapt/flat"; RS=()
for r in "${LIBRES[@]}" "$B/src/main/res"; do
  n=$(basename "$(dirname "$r")"); [ "$r" = "$B/src/main/res" ] && n=zz-app
  z="$T/aapt/flat/$n.zip"
  if [ ! -f "$z" ] || [ -n "$(find "$r" -newer "$z" -print -quit)" ]; then aapt2 compile --dir "$r" -o "$z"; fi
  RS+=(-R "$z")
done
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
aapt2 link -o "$APK" -I "$FW" --manifest "$T/aapt/AndroidManifest.xml" --auto-add-overlay "${RS[@]}" "${A[@]}" \
  --stable-ids "$IDS" --output-text-symbols "$T/aapt/R.txt" 2>&1 | grep -v "generated id 'android:id" || true
[ -f "$APK" ] && [ "$APK" -nt "$T/aapt/AndroidManifest.xml" ] || { echo "aapt2 link failed" >&2; exit 1; }
echo "$AAPT" > "$T/aapt/tool"
# 4. one R class per library, with the app's ids
java "$B/build/RGen.java" "$T/aapt/R.txt" "$T/aar" "$ANDROID_ALL" "$GEN"
echo "aapt: $AAPT, $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$APK") bytes apk"
