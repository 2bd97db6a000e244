#!/usr/bin/env bash
# What Gradle's Android plugin does, for Maven (run by pom.xml after copy-dependencies):
# installs Capacitor from npm, puts each AAR's classes on the class path and links all
# resources with Debian's aapt into target/android/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" && mkdir -p "$out/gen" "$out/aar" "$out/lstar/res/values" target/classes target/test-classes
res=(-S src/main/res) packages=(com.getcapacitor.android)
for aar in target/aar/*/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    dest=target/classes
    [[ "$aar" == target/aar/test/* ]] && dest=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
res+=(-S "$cap/res")
# android:lStar (API 31) is missing from Debian's framework-res (API 29): a second framework apk holds it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$out/lstar/res/values/attrs.xml"
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar.apk"
aapt package -f --auto-add-overlay -m -J "$out/gen" -F "$out/resources.ap_" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I "$out/lstar.apk" "${res[@]}" -A "$cap/assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" 2> "$out/aapt.log" || { cat "$out/aapt.log"; exit 1; }
rm -rf "$out/gen/com/evtanor"  # the app's R is the committed src/main/java/com/evtanor/iptvplayer/R.java

# The licence stand-in's key (stubs/LicenseServer.java) and the trust store that surefire's JVM uses.
tls=target/tls
if [ ! -f "$tls/trust.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias license -keyalg RSA -validity 3650 -dname CN=license.example \
        -ext SAN=dns:license.example,dns:iptv.backend.example -storetype PKCS12 -keystore "$tls/server.p12" -storepass changeit
    keytool -exportcert -alias license -keystore "$tls/server.p12" -storepass changeit -file "$tls/license.cer"
    keytool -importcert -noprompt -alias license -file "$tls/license.cer" -storetype PKCS12 -keystore "$tls/trust.p12" -storepass changeit
fi
