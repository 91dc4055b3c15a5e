#!/usr/bin/env bash
# Run by Maven at generate-sources (from the project root). Unpacks the androidx AARs copied at
# initialize, makes R and resources.ap_ with Debian's aapt, and makes the stub server's TLS files.
set -euo pipefail

T=target
A=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
R_MAIN=$T/generated-sources/r
R_TEST=$T/generated-test-sources/r
mkdir -p "$A/unpacked" "$T/classes" "$T/test-classes" "$R_MAIN" "$R_TEST"

# Attributes the API 29 framework knows; any other android: attribute in AAR res breaks aapt 1.
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z_0-9]*\):.*/\1/p' | sort -u > "$A/known-attrs"

# Extra res folder: androidx.core's ColorStateListItem keeps its android_lStar field as a local attr.
mkdir -p "$A/extra-res/values"
cat > "$A/extra-res/values/attrs.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <attr name="android_lStar" format="float"/>
</resources>
XML

res_args=() packages=() test_packages=() test_manifests=()
for aar in "$A"/aar-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$A/unpacked/$name
    out=$T/classes
    [ -e "$A/aar-main/$name.aar" ] || out=$T/test-classes
    if [ ! -e "$dir.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 fixes: <id name/> form, android:lStar as a local attr, unknown android: attrs dropped.
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
                BEGIN { open(K, "<", "'"$A"'/known-attrs") or die; %k = map { chomp; $_ => 1 } <K>; close K; }
                s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
                s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar"/>}g;
                s{<attr name="android:(\w+)"[^>]*/>\s*}{$k{$1} ? $& : ""}ge;
                s{<item name="android:(\w+)"\s*>.*?</item>\s*}{$k{$1} ? $& : ""}gse;
                s{\s+android:(\w+)="[^"]*"}{$k{$1} ? $& : ""}ge;
            '
        fi
        touch "$dir.done"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ "$out" = "$T/test-classes" ]; then
        test_packages+=("$pkg")
        test_manifests+=("$dir/AndroidManifest.xml")
    fi
done

# The manifest given to aapt: the app's, plus the <application> children of the test AARs
# (ui-test-manifest's ComponentActivity, androidx.test's activities) with their names made absolute.
merged=$A/AndroidManifest.xml
children=$A/test-components.xml
: > "$children"
for m in "${test_manifests[@]}"; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
    perl -0ne 'print $1 if m{<application[^>]*?(?<!/)>(.*)</application>}s' "$m" \
        | perl -pe 's{android:name="\.}{android:name="'"$pkg"'.}g' >> "$children"
done
perl -0pe 'BEGIN { local $/; open(C, "<", "'"$children"'"); $c = <C>; }
    s{<manifest }{<manifest xmlns:tools="http://schemas.android.com/tools" } unless /xmlns:tools=/;
    s{</application>}{$c</application>}' src/main/AndroidManifest.xml > "$merged"

rm -rf "$R_MAIN"/* "$R_TEST"/*
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$merged" -S src/main/res -S "$A/extra-res" "${res_args[@]}" \
    -I "$FW" -J "$R_MAIN" --extra-packages "$extra" -F "$A/resources.ap_"
# Test AAR R classes belong to the test sources.
for pkg in "${test_packages[@]}"; do
    p=${pkg//.//}
    if [ -e "$R_MAIN/$p/R.java" ]; then
        mkdir -p "$R_TEST/$p" && mv "$R_MAIN/$p/R.java" "$R_TEST/$p/R.java"
    fi
done

# Robolectric finds the app's resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$merged
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=com.example.nvihelp
PROPS

# TLS for the stub help server on localhost; the trust store keeps the JDK's cacerts.
tls=$T/stub-tls
if [ ! -e "$tls/server.p12" ] || [ ! -e "$tls/truststore.p12" ]; then
    rm -rf "$tls" && mkdir -p "$tls"
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$tls/server.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias localhost -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.crt"
    java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
    keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$tls/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
    keytool -importcert -noprompt -alias nvihelp-stub -file "$tls/server.crt" \
        -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit
fi
