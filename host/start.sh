#!/usr/bin/env bash
# Assembles the Eclipse 4.31 workbench (bundles from Maven Central, host/pom.xml) with this plug-in and starts it
# on $DISPLAY, or on an Xvfb of its own when there is none.
# Usage: host/start.sh [--assemble-only]
# Env: CLASSES (compiled classes of the plug-in; default target/classes, built by the main pom), WORKSPACE
# (default host/target/workspace), ECLIPSE_ARGS (more arguments for the workbench, e.g. -clearPersistedState).
set -e
HOST=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$HOST"); T=$HOST/target; E=$T/eclipse
WORKSPACE=${WORKSPACE:-$T/workspace}
if [ -z "$CLASSES" ]; then CLASSES=$ROOT/target/classes; mvn -q -B -f "$ROOT/pom.xml" compile; fi
mvn -q -B -f "$HOST/pom.xml" package

rm -rf "$E" "$T/bundle" "$T/fragment"; mkdir -p "$E/plugins" "$E/configuration" "$T/bundle/lib"
wrap() { # plain jar -> bundle $2 version $3, exporting all its packages, importing all optionally
	printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' \
		"$2" "$3" "$3" > "$T/wrap.bnd"
	java -jar "$T/tools/biz.aQute.bnd.jar" wrap -p "$T/wrap.bnd" -o "$E/plugins/$2_$3.jar" "$1"
}
for j in "$T"/plugins/*.jar; do
	n=$(basename "$j" .jar)
	case $n in
	batik-*-1.17) a=${n#batik-}; a=${a%-1.17}; wrap "$j" "org.apache.batik.${a//-/.}" 1.17.0 ;;
	xmlgraphics-commons-2.9) wrap "$j" org.apache.xmlgraphics 2.9.0 ;;
	xml-apis-ext-1.3.04) wrap "$j" org.w3c.css.sac 1.3.4 ;;
	commons-logging-*) wrap "$j" org.apache.commons.logging "${n#commons-logging-}" ;;
	commons-jxpath-1.3) wrap "$j" org.apache.commons.jxpath 1.3.0 ;; # its javax.servlet imports become optional
	lucene-*-9.10.0) a=${n#lucene-}; a=${a%-9.10.0}; wrap "$j" "org.apache.lucene.$a" 9.10.0 ;; # the help system's search index
	animal-sniffer-annotations-*|*.macosx-*) ;;
	*) cp "$j" "$E/plugins/" ;;
	esac
done

# JFace's Assert, gone in 4.x and called by GEF 3.2: a fragment of org.eclipse.jface (source in host/fragment)
mkdir -p "$T/fragment"
javac -nowarn -d "$T/fragment" -cp "$E/plugins/org.eclipse.equinox.common-3.19.0.jar" "$HOST"/fragment/org/eclipse/jface/util/*.java
printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.eclipse.jface.assert\nBundle-Version: 1.0.0\nFragment-Host: org.eclipse.jface\n' > "$T/fragment.mf"
jar cfm "$E/plugins/org.eclipse.jface.assert_1.0.0.jar" "$T/fragment.mf" -C "$T/fragment" org

# the plug-in bundle: compiled classes, manifest, plugin.xml, schemas, icons (blank placeholders), the tooltip head, lib/plugins, lib/hadoop-plugins and the third-party jars
cp -r "$CLASSES/." "$T/bundle/"
cp -r "$ROOT/plugin.xml" "$ROOT/schema" "$ROOT/icons" "$ROOT/tooltip.head.html" "$ROOT/splash.bmp" "$T/bundle/"
cp -r "$ROOT/lib/plugins" "$ROOT/lib/hadoop-plugins" "$T"/lib/*.jar "$T/bundle/lib/"
jar cfm "$E/plugins/com.tordarel.gui_1.0.0.jar" "$ROOT/META-INF/MANIFEST.MF" -C "$T/bundle" .

{
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.splashPath=platform:/base/plugins/com.tordarel.gui"
	# JDK classes for the help system's JSPs that SPI Fly weaves; sun.net.ftp, whose FtpLoginException URLMessageUtils names
	echo "org.osgi.framework.bootdelegation=javax.xml.*,sun.net.ftp"
	printf 'osgi.bundles='
	for j in "$E"/plugins/*.jar; do
		case $(basename "$j") in
		org.eclipse.osgi-*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|org.apache.aries.spifly.*) s=@2:start ;;
		org.eclipse.core.runtime-*) s=@4:start ;;
		*) s= ;;
		esac
		printf 'reference:file:%s%s,' "$j" "$s"
	done | sed 's/,$//'
	echo
} > "$E/configuration/config.ini"
# the Equinox launcher finds the framework by its bundle name and shows the splash with its native library
ln -sf org.eclipse.osgi-3.19.0.jar "$E/plugins/org.eclipse.osgi_3.19.0.jar"
rm -rf "$T/launcher/native"; mkdir -p "$T/launcher/native"
(cd "$T/launcher/native" && jar xf "$T"/launcher/org.eclipse.equinox.launcher.gtk.linux.*.jar)
[ "$1" = --assemble-only ] && exit 0

if ! command -v Xvfb > /dev/null || ! command -v xdg-mime > /dev/null || ! ldconfig -p | grep -q libgtk-3.so.0 \
	|| ! ldconfig -p | grep -q libwebkit2gtk-4.1.so.0; then # WebKitGTK: the SWT browser of the help window
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb libgtk-3-0 xdg-utils libwebkit2gtk-4.1-0
fi
if [ -z "$DISPLAY" ]; then
	n=77; while [ -e /tmp/.X11-unix/X$n ]; do n=$((n+1)); done
	Xvfb :$n -screen 0 1600x1000x24 & XVFB=$!; trap 'kill $XVFB' EXIT
	export DISPLAY=:$n; sleep 2
fi
cd "$E" && java --add-exports java.base/sun.net.ftp=ALL-UNNAMED -jar "$T/launcher/org.eclipse.equinox.launcher.jar" -install "$E" -configuration "$E/configuration" -data "$WORKSPACE" -consoleLog \
	-product com.tordarel.gui.product -showsplash --launcher.library "$(ls "$T"/launcher/native/eclipse_*.so)" \
	-perspective com.tordarel.gui.perspective.ETLPerspective $ECLIPSE_ARGS
