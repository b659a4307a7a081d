#!/usr/bin/env bash
# Called by Maven at generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aars (compile-scope classes into target/classes, test-scope ones into target/test-classes),
# makes R and the resource apk with Debian's aapt, and makes the stand-in backend's certificate
# (for every host name in stubs/server/hosts) and the trust store holding it.
set -euo pipefail
target=$1 password=$2
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")") dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    [ "$scope" = test ] && continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
if [ ! -f "$target/truststore.p12" ]; then
    san=$(awk '{printf "%sdns:%s", (NR > 1 ? "," : ""), $2}' stubs/server/hosts)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$target/backend.p12" -storepass "$password" -noprompt
    keytool -exportcert -alias backend -keystore "$target/backend.p12" -storepass "$password" -file "$target/backend.cer"
    keytool -importcert -alias backend -file "$target/backend.cer" -storetype PKCS12 \
        -keystore "$target/truststore.p12" -storepass "$password" -noprompt
fi
