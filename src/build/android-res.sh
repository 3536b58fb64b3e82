#!/bin/bash
# Unpacks the AAR dependencies copied by maven-dependency-plugin, puts their classes.jar
# on the class path (target/classes or target/test-classes) and compiles all resources
# (app + AAR res/) with aapt v1 into target/resources.ap_ plus R.java for every package.
set -euo pipefail
BASE=${1:?basedir}
T=$BASE/target
ANDROID_JAR=${2:?android-all-14 dir with resources.arsc}
APP_PKG=${3:?app package}
AAPT=${AAPT:-aapt}

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

unpack_group() { # group classesDir
  local grp=$1 classes=$2
  mkdir -p "$classes"
  for aar in "$T"/aar-files/$grp/*.aar; do
    [ -e "$aar" ] || continue
    # test group: only what the main group does not already have
    [ "$grp" = test ] && [ -e "$T/aar-files/main/$(basename "$aar")" ] && continue
    local d=$T/aar/$grp/$(basename "$aar" .aar)
    if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; extract "$aar" "$d"
      # aapt v1 does not know the <id name="x"/> shorthand written by newer AGP
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
          sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      fi
      [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$classes"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && extract "$j" "$classes"; done
      touch "$d/.unpacked"
    fi
  done
}

unpack_group main "$T/classes"
unpack_group test "$T/test-classes"

# Resource dirs (app first = highest priority) and library packages for R classes.
args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")

GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -A "$BASE/src/main/assets" \
  "${args[@]}" \
  -I "$ANDROID_JAR" \
  --custom-package "$APP_PKG" --extra-packages "$extra" \
  -J "$GEN" -F "$T/resources.ap_"

# Tell Robolectric where the binary resources are (what AGP writes for includeAndroidResources).
CFG=$T/generated-test-resources/aapt/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
