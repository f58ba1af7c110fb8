#!/bin/bash
# Links the app's res/ plus the res/ of every AAR with Debian's aapt (1) against framework-res (API 29):
# writes OUT/resources.ap_ (for Robolectric) and OUT/r-java (R.java for the app package, the extra
# packages, and the package of every AAR that has resources).
# usage: aapt-package.sh MANIFEST APP_RES_DIR AAR_DIR OUT_DIR EXTRA_PACKAGES(colon-separated) [FRAMEWORK_APK]
# env: AAPT1_NORMALIZE=0 skips the rewriting of AAR resources (then newer AndroidX fails to link).
set -euo pipefail
MANIFEST=$1; APP_RES=$2; AAR_DIR=$3; OUT=$4; EXTRA=${5:-}
FW=${6:-/usr/share/android-framework-res/framework-res.apk}
HERE=$(cd "$(dirname "$0")" && pwd)
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT/aars" "$OUT/r-java" "$OUT/ids-res"; mkdir -p "$OUT/aars" "$OUT/r-java" "$OUT/assets"
res_args=(); pkgs=()
[ -d "$APP_RES" ] || { APP_RES="$OUT/empty-res"; mkdir -p "$APP_RES"; }
[ -n "$EXTRA" ] && pkgs+=("$EXTRA")
shopt -s nullglob
for aar in "$AAR_DIR"/*.aar; do
  d="$OUT/aars/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$d" 2>/dev/null || true
  # an R class is needed for an AAR whose R.txt is not empty (or that is missing)
  if [ -d "$d/res" ] || [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
done
if [ "${AAPT1_NORMALIZE:-1}" = 1 ]; then
  # 1. resources qualified for API 30+ cannot link against the API-29 framework-res: drop them
  find "$OUT/aars" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regextype posix-extended \
       -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  # 2. rewrite aapt2-only syntax and API-30+ android: attrs (see aapt1-normalize.pl)
  aapt dump resources "$FW" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
       | sed 's#.*attr/##' | sort -u > "$OUT/framework-attrs.txt"
  FRAMEWORK_ATTRS="$OUT/framework-attrs.txt" perl "$HERE/aapt1-normalize.pl" "$OUT/aars"
  # 3. aapt (1) rejects "@id/x" ahead of "@+id/x" in a file: declare every @+id up front
  mkdir -p "$OUT/ids-res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$APP_RES" "$OUT/aars" | sed 's#@+id/##' | sort -u \
      | sed 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'; } > "$OUT/ids-res/values/ids.xml"
  res_args+=(-S "$OUT/ids-res")
fi
extra=$(printf '%s\n' "${pkgs[@]}" | tr ':' '\n' | grep -v '^$' | sort -u | paste -sd: -)
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$MANIFEST" -S "$APP_RES" "${res_args[@]}" -A "$OUT/assets"
     -I "$FW" -J "$OUT/r-java" -F "$OUT/resources.ap_" --extra-packages "$extra")
printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"
"${cmd[@]}" 2>&1 | grep -v "has no default translation" >&2 || true
[ -f "$OUT/resources.ap_" ] || { echo "aapt failed; command in $OUT/aapt-command.txt" >&2; exit 1; }
echo "aapt: $(find "$OUT/r-java" -name R.java | wc -l) R.java, $(wc -c < "$OUT/resources.ap_") bytes resources.ap_ (${#res_args[@]} res args)"
