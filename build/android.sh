#!/usr/bin/env bash
# Android build steps Maven lacks: unzip the AARs that Maven fetched, put their classes on the
# class path (target/classes), and let Debian's aapt make R and the resource package from the
# app's res and the libraries' res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for f in $(find "$T/aar-files" -name '*.aar' | sort); do
    d="$T/aar/$(dirname "${f#$T/aar-files/}" | tr / .)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && { unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
        done
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
# The app has its own Manifest.java; aapt's copy would clash with it.
rm -f "$T/generated-sources/r/com/valrenix/afrimus/Manifest.java"
printf '%s\n' "${res[@]}" | grep -v '^-S$' > "$T/aar-res.txt"
echo "$extra" > "$T/aar-packages.txt"
