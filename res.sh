set -e
cd target
mkdir -p aar gen pub/values
for a in dependency/*.aar; do d=aar/$(basename $a .aar); unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes; done
sed -i -e 's/<id name=/<item type="id" name=/' -e '/lStar/d' aar/*/res/values/values.xml
awk 'BEGIN{print "<resources>"} /class/{t=$5} / int /{sub(";","",$6); if(t=="style")gsub("_",".",$4)
 print "<public type=\""t"\" name=\""$4"\" id=\""$6"\"/>"} END{print "</resources>"}' ../src/main/java/com/zallevo/codenmusic/R.java > pub/values/public.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S pub $(printf -- '-S %s ' aar/*/res) \
 -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk \
 --extra-packages $(grep -ho 'package="[^"]*' aar/*/AndroidManifest.xml | cut -c10- | paste -sd:)
rm -r gen/com/zallevo
javac -d classes $(find gen -name '*.java')
