#!/bin/bash
# Finds which excluded files of src/main/java compile now: tries them all with check.sh, drops each file that
# shows an error, and repeats until the rest compiles. With --write it rewrites build/exclude.txt to the files left out.
# usage: fit.sh [--write]
set -uo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd); cd "$ROOT"
cand=$(grep -v '^\s*\(#.*\)\?$' build/exclude.txt | while read -r f; do [ -f "$f" ] && echo "$f"; done)
for i in $(seq 1 40); do
  out=$(KEEP=1 bash build/tools/check.sh $cand 2>&1)
  if echo "$out" | grep -q '^check: OK'; then break; fi
  bad=$(echo "$out" | grep -oE '/tmp/check\.[A-Za-z0-9]+/src/[^:]+\.(java|kt)' | sed -E 's#/tmp/check\.[A-Za-z0-9]+/src/#src/main/java/#' | sort -u)
  bad+=$'\n'$(echo "$out" | grep -oE 'file:///tmp/check\.[A-Za-z0-9]+/src/[^:]+\.kt' | sed -E 's#file:///tmp/check\.[A-Za-z0-9]+/src/#src/main/java/#' | sort -u)
  bad=$(echo "$bad" | grep -v '^$' | sort -u)
  if [ -z "$bad" ]; then echo "$out" | head -30; echo "fit: errors outside the candidate files"; exit 1; fi
  cand=$(comm -23 <(echo "$cand" | sort) <(echo "$bad"))
  echo "fit: round $i: dropped $(echo "$bad" | wc -l), $(echo "$cand" | grep -c . ) candidates left" >&2
  [ -z "$cand" ] && break
done
echo "$cand" | grep -v '^$' > /tmp/fit-in.txt
echo "fit: $(grep -c . /tmp/fit-in.txt) excluded files compile now (list: /tmp/fit-in.txt)"
if [ "${1:-}" = --write ]; then
  while read -r f; do sed -i "\#^$f\$#d" build/exclude.txt; done < /tmp/fit-in.txt
fi
