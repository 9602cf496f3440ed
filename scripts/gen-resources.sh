#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the support library AARs that
# maven-dependency-plugin copied to target/aars (classes onto the class path, res/ to aapt),
# generates R.java with Debian's aapt and packages the resources and assets into the apk that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x" "$target/generated-sources/r" "$target/test-config"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
	"$target/test-config/com/android/tools"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$target/aar-x/$name
	unzip -q -o "$aar" -d "$dir"
	# androidx.test comes with Robolectric and belongs on the test class path only.
	case "$name" in
		androidx.test*) classes=$target/test-classes ;;
		*) classes=$target/classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
	done
	if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resdirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--extra-packages "$extra"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.obmeren.twicebdz
PROPS
