#!/usr/bin/env bash
# Dựng tài nguyên cho Maven: giải nén các AAR (classes.jar vào target/classes, res cho aapt),
# chạy aapt một lần trên res của app, của Capacitor và của các AAR, rồi ghi cấu hình để
# Robolectric tìm thấy manifest và file tài nguyên của app.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/aapt
mkdir -p $T/aar-x $T/aapt $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
goi=()
for a in $T/aar/*.aar; do
	d=$T/aar-x/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
	done
	if [ -s "$d/R.txt" ]; then goi+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
	if [ -d "$d/res" ]; then
		# aapt v1 với framework-res API 29 không đọc được thẻ <id> và thuộc tính android:lStar (API 31).
		if [ -f "$d/res/values/values.xml" ]; then
			sed -i -e 's|<id name=|<item type="id" name=|g' \
				-e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d/res/values/values.xml"
		fi
		res+=(-S "$d/res")
	fi
done
# aapt v1 không biết giá trị "specialUse"; Robolectric vẫn đọc manifest gốc.
sed 's|android:foregroundServiceType="specialUse"||' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets \
	-J $T/generated-sources/r --custom-package com.getcapacitor.android \
	--extra-packages "$(IFS=:; echo "${goi[*]}")" -F $T/aapt/res.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/res.apk
EOP
