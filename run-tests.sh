#!/usr/bin/env bash
# From a clean clone: installs Debian's aapt and android-framework-res if missing, then builds
# and runs all tests (extra arguments go to Maven instead of "test").
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res
fi
[ $# -eq 0 ] && set -- test
exec mvn -B "$@"
