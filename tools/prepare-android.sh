#!/bin/bash
# Unpacks the androidx AARs that Maven copied into target/aar (classes into target/classes and
# target/test-classes) and packages the app's and the AARs' resources with Debian's aapt.
set -euo pipefail
T=target
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
unpack() { # $1 aar folder, $2 classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    x=$T/aar/x/$(basename "$aar" .aar); rm -rf "$x"; mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; fi
    done
  done
}
if [ ! -f $T/aar/.unpacked ]; then
  unpack $T/aar/compile $T/classes
  unpack $T/aar/test $T/test-classes
  touch $T/aar/.unpacked
fi
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_)" ]; then exit 0; fi
args=(); pkgs=()
for aar in $T/aar/compile/*.aar; do
  x=$T/aar/x/$(basename "$aar" .aar)
  [ -d "$x/res" ] || continue
  find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
  args+=(-S "$x/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its hand-written R.java: every id aapt gives must be the one written there.
app=$T/r/app/lorlavel/sj/R.java
sed -n 's/.* int \([a-zA-Z_]*\) = \(0x7f[0-9a-f]*\);/\1=\2/p' src/main/java/app/lorlavel/sj/R.java | while read -r pair; do
  if grep -q " ${pair%%=*}=0x" "$app" && ! grep -q " $pair;" "$app"; then echo "R id differs: $pair"; exit 1; fi
done
rm "$app"
core=$T/r/androidx/core/R.java
sed -i 's/public static int ColorStateListItem_lStar=\([0-9]*\);/&\n public static int ColorStateListItem_android_lStar=\1;/' "$core"
javac -nowarn -d $T/classes $(find $T/r -name R.java)
