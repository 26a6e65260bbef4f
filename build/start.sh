#!/bin/sh
# The program's start: MainActivity under Robolectric with the stand-ins from stubs/ installed,
# the real runtime started; prints the texts on screen and saves target/welvator-start.png.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
if ! mvn -B test -Dtest=WelvaTorStart -Dsurefire.failIfNoSpecifiedTests=false > target/start-build.log 2>&1; then
    tail -n 40 target/start-build.log
    exit 1
fi
grep -v '^\[Robolectric\] WARN' target/surefire-reports/com.welvator.app.WelvaTorStart-output.txt
