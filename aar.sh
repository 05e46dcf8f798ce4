#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and makes the R classes and resources.ap_ with aapt.
set -e
cd target
mkdir -p aar classes generated-sources/r
res=() packages=()
for f in aars/*.aar; do
  name=$(basename "$f" .aar)
  mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$f")
  [ -f "aar/$name/classes.jar" ] && (cd classes && jar xf "../aar/$name/classes.jar")
  if [ -d "aar/$name/res" ]; then
    res+=(-S "aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
