#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (working directory = ${project.basedir}).
#  1. explodes every AAR that Maven resolved (lists written by dependency:build-classpath,
#     in Maven's resolution order, so an AAR comes before the AARs it depends on),
#  2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor),
#  3. runs Debian's aapt once: R.java for the app and every AAR package + the binary
#     resource APK (resources.ap_) that Robolectric loads in BINARY resources mode.
# Usage: android-prep.sh BUILD_DIR FRAMEWORK_RES APP_PACKAGE LOCAL_REPO [G:A:V of an AAR to fetch alone...]
set -euo pipefail
BUILD=$1            # ${project.build.directory}
FRAMEWORK=$2        # any zip with resources.arsc + AndroidManifest.xml (framework-res.apk, android-all jar)
APP_PKG=$3          # manifest package (only used for the log line)
LOCAL_REPO=$4       # Maven's local repository
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets

AARS=$BUILD/aars
GEN=$BUILD/generated-sources/r
OUT=$BUILD/android
mkdir -p "$BUILD/native" "$AARS" "$OUT" "$BUILD/classes" "$BUILD/test-classes"

explode() {   # $1 = list file written by dependency:build-classpath, $2 = classes destination
  local list=$1 dest=$2 aar name dir
  [ -s "$list" ] || return 0
  { tr ':' '\n' < "$list"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$AARS/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qq -o "$jar" -d "$dest"
      done
      touch "$dir/.done"
    fi
    echo "$dir"
  done
}

# AARs whose POMs Maven can't read (G:A:V after LOCAL_REPO) are fetched alone and count as main AARs;
# dependency:get before 3.x resolves the file without reading the POM
for gav in "${@:5}"; do
  IFS=: read -r g a v <<< "$gav"
  aar=$LOCAL_REPO/${g//.//}/$a/$v/$a-$v.aar
  [ -f "$aar" ] || mvn -q -Dmaven.repo.local="$LOCAL_REPO" org.apache.maven.plugins:maven-dependency-plugin:2.10:get \
    -Dartifact="$g:$a:$v:aar" -Dtransitive=false > /dev/null
  printf ':%s' "$aar" >> "$AARS/main.classpath"
done
explode "$AARS/main.classpath" "$BUILD/classes" > "$AARS/main.dirs"
explode "$AARS/test.classpath" "$BUILD/test-classes" > "$AARS/test.dirs"
# jar metadata that must not sit in an output directory
for d in "$BUILD/classes" "$BUILD/test-classes"; do
  rm -rf "$d/META-INF/MANIFEST.MF" "$d"/META-INF/*.SF "$d"/META-INF/*.RSA "$d"/META-INF/*.DSA "$d/META-INF/versions" "$d/module-info.class"
done

# a Kotlin stand-in in stubs/java takes the place of a library's file of the same name (README,
# Stand-ins): its file class goes, so that kotlinc sees only the stand-in's top-level functions
find stubs/java -name '*.kt' | while read -r kt; do
  part=$BUILD/classes/${kt#stubs/java/}
  rm -f "${part%.kt}Kt.class" "${part%.kt}Kt\$"*.class
done

# aapt (v1, Debian) rejects some of what aapt2-built AARs contain (<id/>, <macro/>, ...):
# copy each AAR's res/ and rewrite it (fix-aar-res.py).
RESARGS=()
PKGS=()
while read -r dir; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  fixed=$BUILD/aar-res/$(basename "$dir")
  if [ ! -d "$fixed" ] || [ "$dir/.done" -nt "$fixed" ]; then
    rm -rf "$fixed"; mkdir -p "$(dirname "$fixed")"; cp -r "$dir/res" "$fixed"
    python3 src/build/fix-aar-res.py "$fixed"
  fi
  RESARGS+=(-S "$fixed")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.recyclerview.R is the project's own file (src/main/java), its ids pinned by res/values/public.xml
  if [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ]; then PKGS+=("$pkg"); fi
done < "$AARS/main.dirs"

ASSETARGS=()
[ -d "$APP_ASSETS" ] && ASSETARGS=(-A "$APP_ASSETS")
# the SDK and the image picker read the app's resources through R classes of their own packages
PKGS+=(com.zalteria.sdk.android com.fennevan.imagepicker)
EXTRA=$(IFS=:; echo "${PKGS[*]:-}")

rm -rf "$OUT/r-new"; mkdir -p "$OUT/r-new"
CMD=(aapt package -f -m --auto-add-overlay
  -M "$MANIFEST" -S "$APP_RES" "${RESARGS[@]}" "${ASSETARGS[@]}"
  ${EXTRA:+--extra-packages "$EXTRA"}
  -I "$FRAMEWORK"
  -J "$OUT/r-new" -F "$OUT/resources.ap_")
printf '%q ' "${CMD[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
"${CMD[@]}"
# replace the R.java tree only when it changed, so javac/kotlinc see no new sources on a no-op build
if ! diff -rq "$OUT/r-new" "$GEN" > /dev/null 2>&1; then rm -rf "$GEN"; mkdir -p "$(dirname "$GEN")"; mv "$OUT/r-new" "$GEN"; fi
echo "android-prep: R.java for $APP_PKG + ${#PKGS[@]} AAR packages, $(wc -l < "$AARS/main.dirs") main AARs, $(wc -l < "$AARS/test.dirs") test AARs"
