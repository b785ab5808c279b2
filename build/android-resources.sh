#!/bin/bash
# Resource step of the Maven build: puts the AARs' classes on one folder of the class path,
# compiles src/main/res with the AARs' res/ through Debian's aapt into R classes and
# resources.ap_, and tells Robolectric where those are (test_config.properties).
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and $framework are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/aar-classes"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  if [ ! -f "$dir/.unzipped" ]; then
    rm -rf "$dir" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && (cd "$target/aar-classes" && unzip -qo "$dir/classes.jar" -x "META-INF/*" 2>/dev/null)
    touch "$dir/.unzipped"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is a source file of the app (src/main/java/androidx/cardview/R.java)
  [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done

rm -rf "$target/generated-sources/aapt" && mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/aapt" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.melvofen.nonsmokingonline
PROPS
