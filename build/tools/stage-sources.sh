#!/bin/bash
# Copies the files of src/main/java that are in the build (every file not listed in build/exclude.txt)
# into OUT, so that javac's and kotlinc's source path holds only those files.
# usage: stage-sources.sh ROOT_DIR OUT_DIR [EXTRA_FILE...]   (extra files: added although excluded; for check.sh)
set -euo pipefail
ROOT=$1; OUT=$2; shift 2
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$ROOT/src/main/java"
{ find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./#src/main/java/#' \
    | grep -vxF -f <(grep -v '^\s*\(#.*\)\?$' "$ROOT/build/exclude.txt" || true) || true
  for f in "$@"; do echo "$f"; done; } | sed 's#^src/main/java/##' | sort -u | while read -r f; do
  mkdir -p "$OUT/$(dirname "$f")"; cp "$f" "$OUT/$f"
done
echo "stage-sources: $(find "$OUT" -type f | wc -l) files in the build"
