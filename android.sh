#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class paths and has Debian's aapt make the R classes and the resource
# package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for file in $(find "$out/aar" -name '*.aar' | sort); do
	aar="${file%.aar}"
	[ -d "$aar" ] || unzip -qo "$file" -d "$aar"
	dest="$out/classes"
	case "$aar" in "$out/aar/androidx/"*) dest="$out/test-classes" ;; esac
	for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
	done
	if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
		res+=(-S "$aar/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$extra"
