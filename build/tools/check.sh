#!/bin/bash
# Developer check, outside Maven: compiles the build set (src/main/java less build/exclude.txt) plus the FILEs
# named (excluded or not), the stubs, and R.java, into a private temp dir, and prints the compiler errors.
# It needs one full build first (`mvn -B -q install -DskipTests` at the root: R.java, classpath).
# usage: check.sh [--fast] [--aapt] [FILE...]     (FILE: path from the repo root, e.g. src/main/java/chats/ChatType.java)
#   --fast  javac only the named .java files against the last full build's classes (quick, for leaf classes)
#   --aapt  re-run aapt on the current src/main/res first (private output)
# env: KEEP=1 keeps the temp dir (printed); exit code 0 when it compiles.
set -uo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd); APP=$ROOT/build/app/target
M2=${M2:-$HOME/.m2/repository}; KV=2.3.21
fast=0; aapt=0; files=()
for a in "$@"; do case $a in --fast) fast=1;; --aapt) aapt=1;; *) files+=("${a#$ROOT/}");; esac; done
T=$(mktemp -d /tmp/check.XXXXXX); [ -n "${KEEP:-}" ] && echo "temp: $T" || trap 'rm -rf "$T"' EXIT
cp_file=$ROOT/build/app/target/classpath.txt
if [ ! -s "$cp_file" ]; then
  (cd "$ROOT" && mvn -B -q -o -pl build/app dependency:build-classpath -Dmdep.outputFile="$cp_file" -Dmdep.includeScope=test >/dev/null 2>&1)
fi
CP="$ROOT/build/android-libs/target/classes:$(tr ':' '\n' < "$cp_file" | grep -v '\.aar$' | grep -v '/android-libs/' | paste -sd:)"
RJ=$APP/aapt/r-java
if [ $aapt = 1 ]; then
  bash "$ROOT/build/tools/aapt-package.sh" "$ROOT/src/main/AndroidManifest.xml" "$ROOT/src/main/res" "$APP/aar" "$T/aapt" \
    "$(sed -n 's#.*<aapt.extraPackages>\(.*\)</aapt.extraPackages>.*#\1#p' "$ROOT/build/app/pom.xml")" || exit 1
  RJ=$T/aapt/r-java
fi
mkdir -p "$T/classes"
if [ $fast = 1 ]; then
  javac -nowarn -Xmaxerrs 10000 -proc:none -d "$T/classes" -cp "$APP/classes:$CP" "${files[@]/#/$ROOT/}" 2>&1 | grep -v '^Note:'
  exit ${PIPESTATUS[0]}
fi
bash "$ROOT/build/tools/stage-sources.sh" "$ROOT" "$T/src" "${files[@]}" >/dev/null
SRC=("$T/src" "$RJ")
# each stub root is compiled on its own first; one that does not compile (work in progress) is left out, with a warning
for s in "$ROOT"/stubs/smack "$ROOT"/stubs/libs; do
  [ -d "$s" ] || continue; o="$T/stub-$(basename "$s")"; mkdir -p "$o"; find "$s" -name '*.java' > "$o.txt"; [ -s "$o.txt" ] || continue
  if javac -nowarn -proc:none -d "$o" -cp "$CP" @"$o.txt" > "$o.log" 2>&1; then CP="$o:$CP"; else echo "check: WARNING: $s does not compile on its own; left out ($(grep -c ': error:' "$o.log") errors)"; fi
done
for s in "$ROOT"/stubs/libs; do [ -d "$s" ] && find "$s" -name '*.kt' | while read -r k; do cp --parents "$k" "$T/src" 2>/dev/null || true; done; done
find "${SRC[@]}" -name '*.kt' > "$T/kt.txt"; find "${SRC[@]}" -name '*.java' > "$T/java.txt"
rc=0
if [ -s "$T/kt.txt" ]; then
  KC="$M2/org/jetbrains/kotlin/kotlin-compiler-embeddable/$KV/kotlin-compiler-embeddable-$KV.jar:$M2/org/jetbrains/kotlin/kotlin-stdlib/$KV/kotlin-stdlib-$KV.jar:$M2/org/jetbrains/kotlin/kotlin-script-runtime/$KV/kotlin-script-runtime-$KV.jar:$M2/org/jetbrains/kotlin/kotlin-daemon-embeddable/$KV/kotlin-daemon-embeddable-$KV.jar:$M2/org/jetbrains/kotlin/kotlin-reflect/$KV/kotlin-reflect-$KV.jar:$(ls $M2/org/jetbrains/annotations/13.0/*.jar 2>/dev/null || ls $M2/org/jetbrains/annotations/*/*.jar | head -1):$(ls $M2/org/jetbrains/intellij/deps/trove4j/*/*.jar | tail -1):$(ls $M2/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar | tail -1)"
  java -Xmx3g -cp "$KC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 \
    -Xnullability-annotations=@android.annotation:warn \
    -Xplugin="$M2/org/jetbrains/kotlin/kotlin-compose-compiler-plugin-embeddable/$KV/kotlin-compose-compiler-plugin-embeddable-$KV.jar" \
    -cp "$CP" -d "$T/classes" "${SRC[@]}" > "$T/kotlinc.log" 2>&1; rc=$?; grep -E "error" "$T/kotlinc.log" | head -3000
fi
if [ $rc = 0 ]; then
  javac -nowarn -Xmaxerrs 10000 -proc:none -d "$T/classes" -cp "$T/classes:$CP" @"$T/java.txt" 2>&1 | grep -v '^Note:'; rc=${PIPESTATUS[0]}
fi
[ $rc = 0 ] && echo "check: OK" || echo "check: FAILED"
exit $rc
