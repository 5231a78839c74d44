#!/usr/bin/env bash
# Run by pom.xml (generate-sources), before app.xml compiles:
#  0. unpacks the AARs that pom.xml fetched (target/aar-files) into target/aar/<name>;
#  1. copies src/main/java to target/src-in-build, less the files listed in build/not-in-build.txt;
#  2. compiles src/main/res with the AARs' resources by Debian's aapt into the R classes
#     (target/generated-sources/r) and the resource package Robolectric reads (target/ralnovik.apk);
#  3. builds the native engine stand-in (stubs/native) as target/native/libnative-lib.so.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ -f "$d/AndroidManifest.xml" ] && [ "$d/AndroidManifest.xml" -nt "$f" ] && continue
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
  [ -f "$d/classes.jar" ] || (cd "$d" && jar cf classes.jar -C . AndroidManifest.xml)
done

rm -rf "$T/src-in-build"
cp -rp src/main/java "$T/src-in-build"
grep -v '^\s*\(#\|$\)' build/not-in-build.txt | while read -r f; do rm -f "$T/src-in-build/${f#src/main/java/}"; done

# Library resources, with the rewrites that aapt v1 needs (API 31+ attributes, id forms). android:lStar (API 31)
# is unknown to the API 29 framework: its values go, and its styleable slot becomes a local attr android_lStar, so
# the R fields that AndroidX reads (ColorStateListItem_android_lStar) still exist.
rm -rf "$T/aapt" && mkdir -p "$T/aapt/lib" "$T/generated-sources/r"
libs=() packages=()
for aar in "$T"/aar/*/; do
  name=$(basename "$aar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$T/aapt/lib/$name"
  find "$T/aapt/lib/$name" -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/"@id\//"@+id\//g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
    -e 's/android:lStar="[^"]*"//g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
    -e '/<item name="android:lStar">/d' {} +
  libs+=(-S "$T/aapt/lib/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.calnebex.ralnovik$' | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/ralnovik.apk"

# The native engine stand-in, for the machine's own architecture.
if [ -d stubs/native ]; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libnative-lib.so" stubs/native/*.c -lm
fi
