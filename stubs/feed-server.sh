#!/usr/bin/env bash
# Stand-in for the release feed: serves stubs/feed/ (releases.json and the page it links to) on
# this machine only, at http://127.0.0.1:${PORT:-8765}/releases.json, until stopped.
# Point the app at it with the Updater's feed setting (Settings › Check for updates › Feed
# address, or the launch extra update_feed=... with ADB control on).
set -euo pipefail
cd "$(dirname "$0")/feed"
exec python3 -m http.server "${PORT:-8765}" --bind 127.0.0.1
