#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res/ into aapt) and runs Debian's
# aapt over the app's and the AARs' resources: R for every package and the resources apk that
# Robolectric reads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/aapt
res=() pkgs=com.cytevo.framework:com.cytevo.advmapmaker
unpack() { # $1 aar, $2 where its classes go
  local d=$T/unpacked/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do unpack "$a" $T/test-classes; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt -F $T/resources.ap_ --extra-packages "$pkgs"
