# Compiles the manifest, resources and assets (the app's and each AAR's) with aapt into resources.ap_, makes R
# for the app and the libraries, and unpacks the AARs' classes where javac, kotlinc and surefire find them.
set -e
mkdir -p target/generated-sources/r target/classes/com/android/tools
S=""; P=""
for aar in target/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -d "$d/assets" ] && S="$S -A $d/assets"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && P="$P:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/classes/resources.ap_
printf "android_resource_apk=%s\nandroid_custom_package=it.lorvelin.batterynotch\n" "$PWD/target/classes/resources.ap_" > target/classes/com/android/tools/test_config.properties
rm -rf target/generated-sources/libr; mkdir -p target/generated-sources/libr
for d in target/generated-sources/r/*/; do [ "$d" = target/generated-sources/r/it/ ] || mv "$d" target/generated-sources/libr/; done
rm -rf target/aar-classes; mkdir -p target/aar-classes
for d in target/aars/*/; do [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/aar-classes; done
rm -rf target/aar-classes/META-INF
cp -r target/aar-classes/. target/classes/
