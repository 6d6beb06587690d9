#!/usr/bin/env bash
# Builds TelneRex and runs it inside an Eclipse IDE workbench laid out from the Maven artifacts.
#   ./eclipse.sh [WORKSPACE]   start Eclipse with the plug-in on $DISPLAY (default workspace: ./workspace)
#   ./eclipse.sh test          build, then run the plug-in tests inside the workbench under Xvfb
# stubs/ is put on PATH for Eclipse and everything it starts.
set -eu
cd "$(dirname "$0")"
mvn -q -B package
here=$PWD host=$PWD/target/eclipse plugins=$PWD/target/eclipse/plugins

# Gives a plain jar an OSGi manifest: symbolic name, version, all its packages exported.
wrap() {
  local jar=$1 name=$2 version=$3 dir
  unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^DynamicImport-Package' && return
  dir=$(mktemp -d)
  (cd "$dir" && unzip -q "$jar" -x 'META-INF/*' || true)
  local packages
  packages=$(cd "$dir" && find . -name '*.class' -printf '%h\n' | sed 's|^\./||' | sort -u | tr / . | sed "s/\$/;version=\"$version\"/" | paste -sd,)
  { printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\n' "$name" "$version"
    [ -z "$packages" ] || echo "Export-Package: $packages" | fold -w 70 | sed '1!s/^/ /'
    printf 'DynamicImport-Package: *\n'; } > "$dir.mf"
  rm "$jar"; jar --create --file "$jar" --manifest "$dir.mf" -C "$dir" .
  rm -rf "$dir" "$dir.mf"
}
for f in "$plugins"/batik-*.jar; do
  b=$(basename "$f" .jar); v=${b##*-}; n=${b%-*}
  wrap "$f" "org.apache.batik.${n#batik-}" "$v"
done
wrap "$plugins"/xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.4
wrap "$plugins"/xmlgraphics-commons-*.jar org.apache.xmlgraphics 2.9
wrap "$plugins"/commonmark-0.*.jar org.commonmark 0.24.0
wrap "$plugins"/commonmark-ext-gfm-tables-*.jar org.commonmark-gfm-tables 0.24.0
wrap "$plugins"/commons-logging-*.jar org.apache.commons.logging 1.0.4
# jxpath imports servlet, beanutils and jdom, which are not here: let it find what it can.
wrap "$plugins"/commons-jxpath-*.jar org.apache.commons.jxpath 1.3.0

# the extension registry caches plugin.xml in the configuration area, past -clean: start afresh
rm -rf "$host/configuration"; mkdir -p "$host/configuration"
bundles=
for f in "$plugins"/*.jar; do
  case $(basename "$f") in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|animal-sniffer*|org.eclipse.jdt.launching.macosx*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles="$bundles,reference:file:$f$start"
done
bundles="${bundles#,},reference:file:$here/target/org.telnerex-1.0.0.jar"
args=()
if [ "${1:-}" = test ]; then
  bundles="$bundles,reference:file:$here/target/test-classes/"
  workspace=$(mktemp -d)
  args=(-clearPersistedState -application org.telnerex.testapplication)
else
  workspace=$(realpath -m "${1:-workspace}")
  args=(-application org.eclipse.ui.ide.workbench)
fi
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.ignoreApp=false\n' "$bundles" > "$host/configuration/config.ini"

export PATH="$here/stubs:$PATH" GDK_BACKEND=x11
run=(java -Dosgi.framework=file:$plugins/org.eclipse.osgi-3.22.0.jar -jar "$plugins"/org.eclipse.equinox.launcher-1.6.900.jar
  -configuration "file:$host/configuration/" -data "$workspace" -clean -consoleLog "${args[@]}")
if [ "${1:-}" = test ]; then
  timeout 900 xvfb-run -a -s "-screen 0 1280x900x24" "${run[@]}"
else
  exec "${run[@]}"
fi
