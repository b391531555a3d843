#!/usr/bin/env bash
# Build step for what Gradle's Android plugin would do (Maven has none; see BUILD notes in README):
#   prepare.sh      explode the AARs, put their classes on the class paths, make R and the apk's resources
#   prepare.sh apk  add the compiled classes to target/ansit.apk, the file that app_process and LSPosed load
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
if [ "${1:-}" = apk ]; then
  jar uMf "$T/ansit.apk" -C "$T/classes" .
  exit 0
fi
X=$T/aar
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); packages=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 10 knows neither android:lStar nor <id name=".."/> in values files
      { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
      find "$d/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g'
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/ansit.apk" --extra-packages "$extra"
