#!/bin/sh
# Run by exec-maven-plugin in generate-sources: target/src-main mirrors src/main/java (symbolic links),
# less the files that build-exclude.txt names (paths relative to src/main/java; '#' starts a comment).
set -eu
rm -rf target/src-main
mkdir -p target/src-main
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##') | sort > target/all-sources.txt
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' build-exclude.txt | sort -u > target/excluded.txt
comm -23 target/all-sources.txt target/excluded.txt | while read -r f; do
  mkdir -p "target/src-main/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "target/src-main/$f"
done
