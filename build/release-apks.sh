# Build step: the small APKs that the GitHub releases stand-in serves (stubs/), made with Debian's aapt
# and apksigner (APK Signature Scheme v2/v3): the app's next build (com.evnovia.app, version code 4)
# signed with the release key that the installed app is given in the run, an older build (2) signed
# with it too, and the next build signed with a foreign key.
set -euo pipefail
out=$1
[ -f "$out/seema-1.0.3-foreign.apk" ] && exit 0
mkdir -p "$out"
for key in release foreign; do
  keytool -genkeypair -alias "$key" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Seema $key" \
    -storetype PKCS12 -keystore "$out/$key.p12" -storepass changeit -keypass changeit
done
apk() { # file versionCode versionName key
  mkdir -p "$out/$1"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.evnovia.app" android:versionCode="%s" android:versionName="%s"><uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" /><application android:label="Seema" /></manifest>\n' \
    "$2" "$3" > "$out/$1/AndroidManifest.xml"
  aapt package -f -M "$out/$1/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/$1.apk"
  apksigner sign --ks "$out/$4.p12" --ks-pass pass:changeit --v1-signing-enabled false --v4-signing-enabled false "$out/$1.apk"
}
apk seema-1.0.1 2 1.0.1 release
apk seema-1.0.3 4 1.0.3 release
apk seema-1.0.3-foreign 4 1.0.3 foreign
