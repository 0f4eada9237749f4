#!/bin/bash
# Unpacks the AARs that Maven copied, then makes R with aapt
cd target && mkdir -p r
for a in dependency/*.aar; do
    d=${a%.aar}
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d classes
    sed -i 's/<id name=/<item type="id" name=/' $d/res/values*/*.xml 2>/dev/null && S="$S -S $d/res"
    P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J r -F resources.apk &&
    javac -d classes $(find r -name R.java)
