#!/bin/bash
# Puts back into build/exclude.txt each file of the build set that does not compile (and, in turn, the files that
# then fail), until the build set compiles.   usage: repair.sh
set -uo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd); cd "$ROOT"
for i in $(seq 1 30); do
  out=$(bash build/tools/check.sh 2>&1)
  echo "$out" | grep -q '^check: OK' && { echo "repair: the build set compiles"; exit 0; }
  bad=$(echo "$out" | grep -oE '(file://)?/tmp/check\.[A-Za-z0-9]+/src/[^:]+\.(java|kt)' | sed -E 's#(file://)?/tmp/check\.[A-Za-z0-9]+/src/#src/main/java/#' | sort -u)
  [ -z "$bad" ] && { echo "$out" | head -30; echo "repair: errors outside src/main/java"; exit 1; }
  echo "$bad" | sed 's/^/repair: excluded again: /' >&2
  echo "$bad" >> build/exclude.txt
done
