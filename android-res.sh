#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths (test-only ones in target/test-classes), and links the
# app's resources with theirs through Debian's aapt into target/resources.ap_. aapt writes R
# classes for the libraries' packages only: com.valdaren.tv.R is src/main/java's R.java.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
gen=target/generated-sources/r
rm -rf target/aar "$gen"
mkdir -p target/aar "$gen" target/classes target/test-classes
res=() pkgs=()
for aar in target/aars-main/*.aar target/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=target/classes
  if [[ $aar == target/aars-test/* ]]; then
    [ -f "target/aars-main/$name.aar" ] && continue
    out=target/test-classes
  fi
  dir=target/aar/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$top/$aar")
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$top/$dir/classes.jar")
  [ "$out" = target/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="..."/> form of res/values.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
