#!/bin/bash
# Maven puts no AAR on a class path: unpacks the AARs copied to target/aar into target/classes,
# packs the app's and the AARs' resources into target/app.apk (read by Robolectric) with Debian's aapt,
# and compiles the R classes that the AARs' code uses. The app's own R.java is the committed one.
set -e
T=target
mkdir -p $T/classes $T/gen
res=()
packages=()
for aar in $T/aar/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt (API 29) takes neither aapt2's <id name=.../> nor android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#<attr name="android:lStar"/>##g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=($(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/gen -F $T/app.apk
rm $T/gen/jp/co/seltania/pococa/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
