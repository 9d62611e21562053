#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved, packages the
# app's and the libraries' resources with Debian's aapt, and writes the libraries' R classes and
# target/hfs3.apk, the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/ids $T/generated-sources/aapt
mkdir -p $T/aar $T/ids/values $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
main=" $(tr ':' ' ' < $T/aars-main.txt) "
res=() pkgs=()
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  # Robolectric's own AARs go on the test classpath only, and their res stays away from aapt
  out=$T/test-classes; [[ $main == *" $aar "* ]] && out=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/*' 2>/dev/null || true
  done
  [ $out = $T/classes ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case $pkg in androidx.drawerlayout|androidx.recyclerview) ;;  # R classes committed
    *) [ -f "$dir/classes.jar" ] && grep -aq "${pkg//.//}/R\\$" <(unzip -p "$dir/classes.jar") && pkgs+=("$pkg") ;;
  esac
  [ -d "$dir/res" ] || continue
  # What Debian's aapt v1 does not take from these libraries
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
    -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' -e 's|<attr format="[^"]*" \(name="android:\)|<attr \1|g' \
    -e 's|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +
  res+=(-S "$dir/res")
done
# Every @+id declared up front, so that forward references resolve
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $T/aar/*/res 2>/dev/null | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
  echo '</resources>'
} > $T/ids/values/ids.xml
# One full R in the first package; the other packages' R classes extend its nested classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $T/ids "${res[@]}" \
  -J $T/generated-sources/aapt --custom-package "${pkgs[0]}" -F $T/hfs3.apk
full=$T/generated-sources/aapt/${pkgs[0]//.//}/R.java
sed -i 's/public static final class/public static class/' "$full"
types=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$full")
for pkg in "${pkgs[@]:1}"; do
  mkdir -p $T/generated-sources/aapt/${pkg//.//}
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends ${pkgs[0]}.R.$t {}"; done
    echo "}"
  } > $T/generated-sources/aapt/${pkg//.//}/R.java
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/hfs3.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.hfs3
PROPS
