#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies put every AAR in target/aar/.
# Unzips each AAR once, puts its classes.jar (and libs/*.jar) into target/classes, compiles all resources
# with aapt into target/resources.ap_ and the R classes (app + each library package) into target/classes.
set -e
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
PKGS=com.obraren.wifi_safe   # the app's own extra R package
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/r
RES=""
for f in $T/aar/*.aar; do
  d=${f%.aar}
  if [ ! -d $d ]; then
    mkdir $d && (cd $d && jar xf $f)
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/classes && jar xf $j); done
    # aapt 1 knows neither <id name=../> nor a format on an android: attr (aapt2 does)
    [ -d $d/res ] && find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
  fi
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# nothing changed since the last run: done
[ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aar -newer $T/resources.ap_ | head -1)" ] && exit 0
rm -rf $T/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I $FW -J $T/r -F $T/resources.ap_ --extra-packages $PKGS
javac -nowarn -d $T/classes $(find $T/r -name R.java)
