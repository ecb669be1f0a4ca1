# Unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes go into
# target/classes, its res/ to aapt, which makes R for the app and every AAR's package and the
# resource apk that Robolectric loads.
set -e
cd target
res=""
packages=""
for aar in aar/*.aar
do
	dir="${aar%.aar}"
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	[ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
	if [ -d "$dir/res" ]
	then
		# Debian's aapt rejects <id name="…"/> in values.xml
		find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
		res="$res -S $dir/res"
	fi
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${packages#:}" -F resources.ap_
