#!/usr/bin/env bash
# Builds and tests WeDeck: installs Debian's aapt + framework-res if missing, then runs Maven on Temurin 25.
#   bash build.sh                          -> mvn test (compile, resources, every Robolectric test)
#   bash build.sh test -Dtest=LaunchApp    -> start the app (see README)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n1)
export JAVA_HOME
[ $# -gt 0 ] || set -- test
exec mvn -B "$@"
