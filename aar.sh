#!/bin/sh
# Called by exec-maven-plugin in generate-sources (cwd = project dir) with the build type ($1), after
# dependency:copy-dependencies copied every aar of every scope to target/aar/. Puts each aar's classes.jar
# on the classpath by unzipping it into target/classes, then runs aapt (v1, Debian) to produce R.java for
# us and for every aar package that has an R.txt, plus the binary resource apk that Robolectric loads
# (see test_config.properties). Last, it writes com.valdano.intent.sdk.BuildConfig for the build type.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
S=""; P=""
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d target/classes; fi
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
# aapt2-only syntax -> aapt1: <id/> shorthand, forward @id refs, format= on android: attrs in styleables
find target/aar/*/res -name '*.xml' | xargs -r sed -i -e 's#<id name=#<item type="id" name=#' \
  -e 's#="@id/#="@+id/#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
mkdir -p target/generated-sources/r/com/valdano/intent/sdk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res $S \
  --extra-packages "$(echo ${P#:} | tr ':' '\n' | sort -u | paste -sd:)" \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/generated-sources/r/com/valdano/intent/sdk/BuildConfig.java <<JAVA
package com.valdano.intent.sdk;

public final class BuildConfig {
    public static final String BUILD_TYPE = "${1:-release}";
}
JAVA
