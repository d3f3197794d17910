#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies, makes R and the resource table with Debian's aapt,
# writes Robolectric's test_config.properties and the stand-in server's key pair.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
libs=$target/android-libs
res_args=()
packages=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
	[ -e "$lib" ] || continue
	name=$(basename "$lib"); name=${name%.*}
	case "$lib" in *.aar) dir=$target/aar/$name ;; *) dir=$target/apklib/$name ;; esac
	if [ ! -d "$dir" ] || [ "$lib" -nt "$dir" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -qo "$lib" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then
			unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
		fi
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
	"${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.solvevex.certified
PROPS

# The stand-in server's key pair (a name for each host in stubs/hosts) and the store the app trusts.
if [ ! -f "$target/stub-trust.jks" ]; then
	san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$root/stubs/hosts")
	rm -f "$target/stub-key.jks" "$target/stub.crt"
	keytool -genkeypair -keystore "$target/stub-key.jks" -storepass changeit -keypass changeit -alias stub \
		-keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" >/dev/null 2>&1
	keytool -exportcert -keystore "$target/stub-key.jks" -storepass changeit -alias stub -file "$target/stub.crt" >/dev/null 2>&1
	keytool -importcert -noprompt -keystore "$target/stub-trust.jks" -storepass changeit -alias stub \
		-file "$target/stub.crt" >/dev/null 2>&1
fi
