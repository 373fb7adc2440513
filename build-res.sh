#!/bin/sh
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the support
# library's AARs (main ones into target/classes, test-only ones into target/test-classes), then makes
# R.java and target/resources.ap_ with Debian's aapt from the app's res and assets and every AAR's res.
set -e
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=""
packages=""
n=0
for aar in $(tr ':' ' ' < $t/test-aars.txt); do
    n=$((n + 1))
    dir=$t/aar/$n
    unzip -q -o "$aar" -d $dir
    dest=$t/test-classes
    if tr ':' '\n' < $t/aars.txt | grep -qxF "$aar"; then
        dest=$t/classes
    fi
    if [ -f $dir/classes.jar ]; then
        unzip -q -o $dir/classes.jar -d $dir/classes
        rm -rf $dir/classes/META-INF
        cp -r $dir/classes/. $dest
    fi
    if [ -d $dir/res ] && [ -n "$(ls $dir/res)" ]; then
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $res \
    -I $framework -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$packages"
