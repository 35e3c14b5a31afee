#!/bin/bash
# Starts the IDE with the plug-in and the stand-ins.
#   ide/run.sh [WORKSPACE]   the IDE workbench on WORKSPACE (default: a fresh folder under ide/target)
#   ide/run.sh test          the tests inside the IDE (used by `mvn verify`)
# Runs under Xvfb when DISPLAY is unset. Build first: mvn -DskipTests package (or mvn verify).
set -e
here=$(cd "$(dirname "$0")" && pwd)
bundles=$here/target/bundles
osgi=$(ls "$bundles"/org.eclipse.osgi-*.jar 2>/dev/null | head -1)
if [ -z "$osgi" ]; then echo "no bundles in $bundles: run 'mvn -DskipTests package' first" >&2; exit 2; fi
stamp=$(date +%s%N)
if [ "$1" = test ]; then
  ws=$here/target/test-workspace-$stamp
  app=com.ti.ccstudio.project.ui.tests.app
  limit=${TEST_TIMEOUT:-1500}
else
  ws=${1:-$here/target/workspace}
  app=org.eclipse.ui.ide.workbench
  limit=0
fi
mkdir -p "$ws"
cmd=(java -Xmx2g $JAVA_OPTS -cp "$osgi" "$here/Launcher.java" "$bundles" "$here/target/configuration-$stamp" "$ws" "$app")
if [ "$limit" != 0 ]; then cmd=(timeout "$limit" "${cmd[@]}"); fi
if [ -z "$DISPLAY" ]; then cmd=(xvfb-run -a -s "-screen 0 1600x1200x24" "${cmd[@]}"); fi
exec "${cmd[@]}"
