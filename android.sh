#!/bin/bash
# Run by Maven (generate-sources): does what Gradle's Android plugin would. Unpacks the AARs that
# copy-dependencies put in target/aar (classes to target/classes) and target/aar-test (to target/test-classes),
# makes R for the app and each AAR with Debian's aapt, and target/resources.ap_ for Robolectric.
# Also the key of the site's stand-in (stubs/WordPressStub.kt), trusted by the tests.
set -e
cd target
mkdir -p classes test-classes gen x
res= pkgs=
for a in aar/*.aar aar-test/*.aar; do
    d=x/$(basename "$a" .aar)
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    out=classes; [[ $a == aar-test/* ]] && out=test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 knows no <id name="x"/>
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
rm -f site.p12
keytool -genkeypair -keystore site.p12 -storetype PKCS12 -storepass changeit -alias site -keyalg RSA -validity 3650 \
    -dname CN=dev.messaging-site.example -ext SAN=dns:dev.messaging-site.example 2>/dev/null
