#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for here, run by pom.xml before compiling:
# unpacks the AARs' classes, compiles the app's and the libraries' resources with Debian's aapt,
# writes an R class per library package, Robolectric's test config, and the replacement
# servers' hosts file and certificate (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/libres" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/libres" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/stub"

# 1. classes of each AAR on the class path (androidx.test's only for the tests)
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$T/classes
  case "$name" in monitor-*|core-1.*-test*|runner-*) dest=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$dest" = "$T/classes" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ "$dest" = "$T/classes" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/libres/$name"
  fi
done

# 2. what Debian's aapt (Android 10) can't read in the libraries' resources
find "$T/libres" -name '*.xml' -print0 | xargs -0 sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="\([^"]*\)"></id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
  -e 's#android:lStar#android_lStar#g'
mkdir -p "$T/libres/_generated/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  echo '<attr name="android_lStar" format="float"/>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$T/libres" src/main/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$T/libres/_generated/values/ids.xml"

# 3. one resource table for the app and its libraries; R for com.prirario
res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for d in "$T"/libres/*/; do res_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
R=$T/generated-sources/r/com/prirario/R.java
sed -i 's/public static final class /public static class /' "$R"

# 4. the libraries read their resources through R classes of their own packages
classes=$(sed -n 's/^    public static class \([a-z_]*\) {/\1/p' "$R")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = com.prirario ] && continue
  dir=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends com.prirario.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done

# 5. Robolectric reads the binary resources
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.prirario
EOF

# 6. the replacement servers' host names on this machine, and their certificate
HOSTS="www.api.service.example www.api.mediahost.example www.api.challenges.example www.vendor.example www.photochallenge.example www.vendor-site.example www.service.example www.prirario.com"
# STUB_IP and STUB_CHAT_IP let two builds on one machine run their servers side by side
echo "${STUB_IP:-127.0.0.1} $HOSTS" > "$T/stub/hosts"
echo "${STUB_CHAT_IP:-127.0.0.2} chat.sample.example" >> "$T/stub/hosts"
# made again when the names change
san=$(for h in $HOSTS chat.sample.example; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1,ip:127.0.0.2
if [ ! -f "$T/stub/server.p12" ] || [ "$(cat "$T/stub/san" 2>/dev/null)" != "$san" ]; then
  rm -f "$T/stub/server.p12" "$T/stub/server.cer" "$T/stub/trust.p12"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -keystore "$T/stub/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$T/stub/server.p12" -storepass changeit -file "$T/stub/server.cer"
  keytool -importcert -noprompt -alias stub -file "$T/stub/server.cer" -keystore "$T/stub/trust.p12" \
    -storetype PKCS12 -storepass changeit
  echo "$san" > "$T/stub/san"
fi
