#!/usr/bin/env bash
# Run by the build after it copies the AARs to target/aar: puts their classes in target/classes,
# links the app's resources with theirs into target/app.apk with Debian's aapt v1, and compiles
# the libraries' R classes. The app's R is src/main/java's, with the ids of res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res r && mkdir -p classes r
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
# aapt v1 wants <item type="id"> and knows no android:lStar (API 31)
find aar-res -path '*/res/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; s/ android:lStar="[^"]*"//; /<attr name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm r/com/example/rechavimzelaze/R.java
javac -nowarn -d classes $(find r -name R.java)
