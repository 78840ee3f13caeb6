#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar (their classes into target/classes), then links the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf unpacked gen && mkdir -p unpacked gen classes
res=() packages=()
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes -x META-INF/MANIFEST.MF
  if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    # aapt v1 takes neither the short id form nor the API-31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F resources.ap_
# The app's own R is the committed src/main/java/online/telderia/sidekin/R.java.
rm gen/online/telderia/sidekin/R.java
javac -nowarn -d classes $(find gen -name R.java)
