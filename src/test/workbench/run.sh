#!/usr/bin/env bash
# Runs the in-workbench tests (src/test/java/**/*WorkbenchTest.java) inside the workbench that host/start.sh
# assembles: the test classes and JUnit go into a fragment of com.tordarel.gui whose startup extension is
# WorkbenchTestRunner; the workbench starts on a fresh temporary workspace, runs them, writes
# target/workbench-reports/TEST-workbench.xml and exits with the result.
# Usage: src/test/workbench/run.sh [TestClass ...]   (simple or full names; default: all). Env: SKIP_COMPILE=1.
set -e
[ -n "$DISPLAY" ] || exec xvfb-run -a "$0" "$@"
ROOT=$(cd "$(dirname "$0")/../../.." && pwd); T=$ROOT/target; E=$ROOT/host/target/eclipse
M2=${M2_REPO:-$HOME/.m2/repository}
[ -n "$SKIP_COMPILE" ] || mvn -q -B -f "$ROOT/pom.xml" test-compile
CLASSES=$T/classes "$ROOT/host/start.sh" --assemble-only

names=$(cd "$T/test-classes" && find . -name '*WorkbenchTest.class' | sed 's|^\./||; s|\.class$||; s|/|.|g' | sort)
if [ $# -gt 0 ]; then
	names=$(for a in "$@"; do echo "$names" | grep -E "(^|\.)${a}\$" || { echo "no workbench test $a" >&2; exit 2; }; done)
fi
[ -n "$names" ] || { echo "no workbench tests"; exit 0; }

F=$T/workbench-fragment; rm -rf "$F"; mkdir -p "$F"; cp -r "$T/test-classes/." "$F/"
cp "$M2/junit/junit/4.13.2/junit-4.13.2.jar" "$F/junit.jar"
cp "$M2/org/hamcrest/hamcrest-core/1.3/hamcrest-core-1.3.jar" "$F/hamcrest-core.jar"
cat > "$F/fragment.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<?eclipse version="3.4"?>
<fragment><extension point="org.eclipse.ui.startup"><startup class="com.tordarel.gui.WorkbenchTestRunner"/></extension></fragment>
XML
printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: com.tordarel.gui.tests;singleton:=true\nBundle-Version: 1.0.0\nFragment-Host: com.tordarel.gui\nBundle-ClassPath: .,junit.jar,hamcrest-core.jar\n' > "$T/workbench-fragment.mf"
jar cfm "$E/plugins/com.tordarel.gui.tests_1.0.0.jar" "$T/workbench-fragment.mf" -C "$F" .
sed -i "s|^osgi.bundles=.*|&,reference:file:$E/plugins/com.tordarel.gui.tests_1.0.0.jar|" "$E/configuration/config.ini"

WS=$(mktemp -d); CONF=$(mktemp -d); cp "$E/configuration/config.ini" "$CONF/"
trap 'rm -rf "$WS" "$CONF"' EXIT
cd "$E"
timeout ${WBTEST_TIMEOUT:-1800} java --add-exports java.base/sun.net.ftp=ALL-UNNAMED -Dwbtest.classes="$(echo $names | tr ' ' ,)" \
	-Dwbtest.report="$T/workbench-reports/TEST-workbench.xml" -jar plugins/org.eclipse.osgi-3.19.0.jar \
	-configuration "$CONF" -data "$WS" -consoleLog -perspective com.tordarel.gui.perspective.ETLPerspective
