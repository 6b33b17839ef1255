#!/bin/sh
# Run by Maven at generate-sources: unpacks the AARs' classes, makes R with aapt
# and writes the file through which Robolectric finds the same resource table.
set -e
target=$1
aars=$target/aar
r_dir=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$r_dir" "$target/aarx"
for a in "$aars"/*.aar; do
  case $a in *androidx.test*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  name=$(basename "$a" .aar)
  unzip -qo "$a" classes.jar -d "$target/aarx/$name" 2>/dev/null || continue
  unzip -qo "$target/aarx/$name/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
done
rm -rf "$target/aarx" "$target/recyclerview-res"
unzip -qo "$aars"/com.android.support.recyclerview-v7-*.aar 'res/*' -d "$target/recyclerview-res"
aapt package -f -m --auto-add-overlay -J "$r_dir" -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$target/recyclerview-res/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --extra-packages com.neusoft.snap.pingan:android.support.v7.recyclerview
mkdir -p src/main/assets
printf 'android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/res" "$PWD/src/main/assets" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
