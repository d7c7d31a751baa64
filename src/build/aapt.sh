#!/usr/bin/env bash
# Resources for Robolectric, run by Maven before compiling. Unpacks the AndroidX and Material AARs
# that Maven copied to target/aar, compiles the manifest and res/ with Debian's aapt into
# target/app.apk, and writes each library's R class. The app keeps its committed R.java.
set -euo pipefail
T=target
GEN=$T/generated-sources/r
ALL=com.aldedor.android.merged
rm -rf "$T/aar-x" "$GEN"
mkdir -p "$T/aapt-r" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

# unpack AAR CLASSES_DIR: its classes.jar and libs/*.jar into CLASSES_DIR, the rest into target/aar-x
unpack() {
  local d=$T/aar-x/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
}

unzip -q -o "$T"/aar-test/monitor-*.aar classes.jar -d "$T/aar-test"
unzip -q -o "$T/aar-test/classes.jar" -d "$T/test-classes"

# Material and appcompat, which build on the others, come first: the first -S wins where two define one resource.
res=()
for a in "$T"/aar/material-*.aar "$T"/aar/appcompat-[0-9]*.aar "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  [ -d "$d" ] && continue
  unpack "$a" "$T/classes"
  [ -d "$d/res" ] || continue
  # aapt 10 refuses some of what newer tools accept: rewrite it
  find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr format="[^"]*" (name="android:)}{<attr $1}g;
    s{(<attr name="android:[^"]+") format="[^"]*"}{$1}g;
    s{<declare-styleable.*?</declare-styleable>}{my %seen; (my $b = $&) =~ s{<attr [^>]*name="([^"]+)"[^>]*/>}{$seen{$1}++ ? "" : $&}ge; $b}gse;
  ' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
  res+=(-S "$d/res")
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.apk" -J "$T/aapt-r" --custom-package "$ALL"

# One R with every final id; each library's R inherits its fields
mkdir -p "$GEN/${ALL//.//}"
sed 's/public static final class/public static class/' "$T/aapt-r/R.java" > "$GEN/${ALL//.//}/R.java"
types=$(sed -n 's/.*public static final class \([a-z_]*\) .*/\1/p' "$T/aapt-r/R.java")
for m in "$T"/aar-x/*/AndroidManifest.xml; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "    public static final class $t extends $ALL.R.$t {}"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done

echo "android_resource_apk=$PWD/$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
