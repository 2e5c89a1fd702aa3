#!/usr/bin/env bash
# Compile and list Kotlin errors per file: [BUILD_DIR=target-x] scripts/errors.sh [filter]
cd "$(dirname "$0")/.."
dir="${BUILD_DIR:-target}"
mkdir -p "$dir"
mvn -B -q compile -Dbuild.dir="$PWD/$dir" > "$dir/compile.log" 2>&1
grep -E "^\[ERROR\] file:" "$dir/compile.log" | sed -E 's#^\[ERROR\] file:///work/main/src/main/java/com/mivora/app/##' | awk '!seen[$0]++' | grep -E "${1:-.}"
echo "errors: $(grep -cE '^\[ERROR\] file:' "$dir/compile.log")"
